/*
 * Loads the QP5 and QP5Jnative native libraries, returning false instead of throwing when either
 * fails.
 */
package com.raldaro.toadext.qp5j;

import com.raldaro.toadext.qp5.QP5NativeLoader;

public class Win32QP5NativeLoader implements QP5NativeLoader {

  @Override
  public boolean load()
  {
    try {
      System.loadLibrary("QP5");
      System.loadLibrary("QP5Jnative");
      return true;
    } catch (Throwable e) {
      // A failed second load still leaves QP5 loaded in this JVM.
      return false;
    }
  }
}
