/*
 * Receives dataset events; the enum lists the kinds of event a DatasetEvent can carry.
 */
package com.raldaro.toadext.sql.dataset;

public interface IDatasetListener {

    public static final int UNKNOWN = -1;

    public static enum DatasetEventType {
        START_FETCH,
        FINISH_FETCH,
        ROW_ADDED,
        ROW_REMOVED,
        VALUE_CHANGED;
    }

    public abstract void handleEvent(DatasetEvent event);
}
