package com.raldaro.toadext.oracle.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A utility class, use for calling a method via reflection.
 * 
 */
class DriverUtil {

  // kept in sorted order for the binary search in isDateType
  private static String[] ORACLE_DATE_TYPES = {
      "oracle.sql.DATE", "oracle.sql.TIMESTAMP", "oracle.sql.TIMESTAMPLTZ", "oracle.sql.TIMESTAMPTZ"
  };

  /**
   * Test if the specified value is oracle date type;
   * 
   * @param value - the value to be tested.
   * @return true if the specified value is oracle date type; false, otherwise.
   */
  static boolean isDateType(Object value) {
    // Null is never a date type. The match is on the exact runtime class name, so subclasses are
    // not matched, and the binary search needs ORACLE_DATE_TYPES to stay sorted.
    if (!(value == null || Arrays.binarySearch(ORACLE_DATE_TYPES, value.getClass().getName()) < 0)) {
      return true;
    }
    return false;
  }

  /**
   * Invoke a non-parameter method on a specified object.
   * 
   * @param value - the specified object
   * @param name - the name of the method
   * @return result of the invocation
   */
  static <T> T invokeMethod(Object value, String name) {
    try {
      // The SQLException is wrapped in the unchecked OracleAdapterException so that callers of the
      // no-argument form need no throws clause.
      return invoke(value.getClass(), value, name, new Class[0], new Object[0]);
    } catch (SQLException e) {
      throw new OracleAdapterException(e);
    }
  }
  
  /**
   * Invoke a method on a specified object.
   * 
   * @param value - the specified object
   * @param name - the name of the method
   * @param paramTypes - parameter type list of the method
   * @param args - argument list of the method
   * @return result of the invocation
   * @throws SQLException 
   */
  static <T> T invokeMethod(Object value, String name, Class<?>[] paramTypes, Object[] args) throws SQLException {
    return invoke(value.getClass(), value, name, paramTypes, args);
  }
    
  /**
   * Invoke a static method on a specified class.
   * 
   * @param value - the specified class
   * @param name - the name of the method
   * @param paramTypes - parameter type list of the method
   * @param args - argument list of the method
   * @return result of the invocation
   * @throws SQLException 
   */
  static <T> T invokeStaticMethod(Class<?> value, String name, Class<?>[] paramTypes, Object[] args) throws SQLException {
    return invoke(value, null, name, paramTypes, args);
  }
    
  /**
   * getMethod finds only public methods, inherited ones included; obj is null for static calls.
   */
  private static <T> T invoke(Class<?> cls, Object obj, String name, Class<?>[] paramTypes, Object[] args) throws SQLException {
    try {
      Method m = cls.getMethod(name, paramTypes);
      // The accessibility flag is restored in the finally block, so the Method is left as it was
      // found even if the call throws.
      boolean acc = m.isAccessible();
      try {
        m.setAccessible(true);
        @SuppressWarnings("unchecked") T r = (T) m.invoke(obj, args);
        return r;
      } finally {
        m.setAccessible(acc);
      }
    } catch (IllegalAccessException e) {
      throw new OracleAdapterException(e);
    } catch (IllegalArgumentException e) {
      throw new OracleAdapterException(e);
    } catch (InvocationTargetException e) {
      // A SQLException thrown by the target method is rethrown unwrapped; any other cause is
      // wrapped together with the InvocationTargetException.
      Throwable t = e.getCause();
      if (t instanceof SQLException) {
        throw (SQLException) t;
      }
      throw new OracleAdapterException(e);
    } catch (SecurityException e) {
      throw new OracleAdapterException(e);
    } catch (NoSuchMethodException e) {
      throw new OracleAdapterException(e);
    }
  }
}
