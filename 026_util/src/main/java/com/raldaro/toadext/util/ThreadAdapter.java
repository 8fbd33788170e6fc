/*
 * Empty implementations of both callbacks, so subclasses override only the one they need.
 */
package com.raldaro.toadext.util;

public abstract class ThreadAdapter implements IThreadListener {
   @Override
   public void onStart(Thread thread) {
   }

   @Override
   public void onStop(Thread thread) {
   }
}
