/*
 * Callbacks invoked when a given thread starts and when it stops.
 */
package com.raldaro.toadext.util;

public interface IThreadListener {
   void onStart(Thread thread);

   void onStop(Thread thread);
}
