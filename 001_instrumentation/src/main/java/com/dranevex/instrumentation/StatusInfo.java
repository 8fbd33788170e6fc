package com.dranevex.instrumentation;

public class StatusInfo {

    public final int index;
    public final boolean enabled;

    public StatusInfo(int i, boolean flag) {
        this.index = i;
        this.enabled = flag;
    }
}
