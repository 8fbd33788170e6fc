/*
 * Event passed to dataset listeners, holding the source dataset, the event type, the row, and for
 * cell changes the column and the previous value.
 */
package com.raldaro.toadext.sql.dataset;

import java.util.EventObject;

public final class DatasetEvent extends EventObject {
    private static final long serialVersionUID = -3514513724368470689L;

    public final IDatasetListener.DatasetEventType type;

    public final int row;
    public final int column;
    public final Object oldValue;
    /**
     * Only mutable field; a listener can set it after the event is built.
     */
    public boolean cancel;

    public DatasetEvent(IDataset source, IDatasetListener.DatasetEventType type, int row) {
        // Row-level events have no cell, so column is -1 and oldValue is null.
        this(source, type, row, -1, null);
    }

    public DatasetEvent(IDataset source, IDatasetListener.DatasetEventType type, int row, int column, Object oldValue) {
        super(source);
        this.type = type;
        this.row = row;
        this.column = column;
        this.oldValue = oldValue;
    }

    public IDataset getSource() {
        // The cast always holds because both constructors accept only an IDataset source.
        return (IDataset) super.getSource();
    }
}
