/*
 * Turns the single listener callback into one empty hook per dataset event type, so a subclass
 * overrides only the events it cares about. handleEvent is final, so this dispatch always runs.
 */
package com.raldaro.toadext.sql.dataset;

public abstract class DatasetAdapter implements IDatasetListener {

    public final void handleEvent(final DatasetEvent e) {
        switch (e.type) {
            case START_FETCH :
                startFetch(e);
                break;

            case FINISH_FETCH :
                finishFetch(e);
                break;

            case ROW_ADDED :
                rowAdded(e);
                break;

            case ROW_REMOVED :
                rowRemoved(e);
                break;

            case VALUE_CHANGED :
                valueChanged(e);
                break;

            default :
                // Any event type without a case above fails here instead of being silently
                // ignored.
                throw new IllegalArgumentException("Unknown event type for DataseEvent.");

        }
    }

    protected void startFetch(final DatasetEvent e) {
    }

    protected void finishFetch(final DatasetEvent e) {
    }

    protected void rowAdded(final DatasetEvent e) {
    }

    protected void rowRemoved(final DatasetEvent e) {
    }

    protected void valueChanged(final DatasetEvent e) {
    }
}
