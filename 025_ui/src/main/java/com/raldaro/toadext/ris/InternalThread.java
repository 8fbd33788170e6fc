package com.raldaro.toadext.ris;

import com.dranevex.instrumentation.RuntimeIntelligence;

public final class InternalThread {

  private InternalThread() {
  }

  public static void launch(final boolean participate, final Class<?> caller) {
    if (participate) {
      RuntimeIntelligence.featureStart(caller.getName());
    }
  }
}
