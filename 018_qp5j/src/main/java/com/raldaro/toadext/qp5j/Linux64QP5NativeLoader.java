/*
 * Loads the QP5Jnative library from java.library.path, returning false instead of throwing on
 * failure.
 */
package com.raldaro.toadext.qp5j;

import com.raldaro.toadext.qp5.QP5NativeLoader;

public class Linux64QP5NativeLoader implements QP5NativeLoader {

    @Override
    public boolean load() {
        try {
            System.loadLibrary("QP5Jnative");
        } catch (Throwable e) {
            return false;
        }
        return true;
    }
}
