/*
 * Loads the QP5Jnative library and reports success as a boolean.
 */
package com.raldaro.toadext.qp5j;

import com.raldaro.toadext.qp5.QP5NativeLoader;

public class MacOS64QP5NativeLoader implements QP5NativeLoader {

  @Override
  public boolean load() {
    try {
      System.loadLibrary("QP5Jnative");
    } catch (Throwable t) {
      return false;
    }
    return true;
  }
  
}
