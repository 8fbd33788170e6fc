/*
 * Holds a time-zone offset in minutes and whether daylight time applies, as returned by
 * AgentContext.getTimeZone.
 */
package com.dranevex.instrumentation;

public class StatusInfo {

    public final int offsetMinutes;
    public final boolean daylightTime;

    public StatusInfo(int offsetMinutes, boolean daylightTime) {
        this.offsetMinutes = offsetMinutes;
        this.daylightTime = daylightTime;
    }
}
