/*
 * Looks up a public method by reflection once and calls it later, turning every failure into a
 * null result.
 */
package com.dranevex.instrumentation;

import java.lang.reflect.Method;

final class MethodInvoker {
    
    private final Method method;
    
    /**
     * Returns null when the class cannot be found, which leaves the invoker unavailable.
     */
    private static Class loadClass(String className) {
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException ignore) {
            ;
        }
        return cls;
    }
    
    MethodInvoker(String className, String methodName, Class[] params) {
        this(loadClass(className), methodName, params);
    }
    
    /**
     * getMethod only finds public methods, including inherited ones; any lookup failure leaves
     * method null.
     */
    MethodInvoker(Class cls, String methodName, Class[] params) {
        Method m_method = null;
        if (cls != null) {
            try {
                m_method = cls.getMethod(methodName, params);
            } catch (Exception e) {
                ; /* ignore */
            }
        }
        this.method = m_method;
    }
    
    boolean isAvailable() {
        return method != null;
    }

    /**
     * Method.invoke takes a null argument array as no arguments.
     */
    Object invoke(Object obj) {
        return invokeWithArgs(obj, null);
    }

    Object invokeWithInt(Object obj, int param) {
        return invokeWithArgs(obj, new Object[] { new Integer(param) });
    }
    
    /**
     * Any exception is dropped, including one thrown by the target method itself, so null can mean
     * a failure, a void method or a null result.
     */
    Object invokeWithArgs(Object obj, Object[] params) {
        if (method != null) {
            try {
                return method.invoke(obj, params);
            } catch (Exception e) {
                ; /* ignore */
            }
        }
        return null;
    }

}
