/*
 * Records user-issued SQL statements as history items and keeps the list in memory, on disk and in
 * step with listeners. ConnectionServiceAdapter creates an item before each USER-level command
 * runs and queues it through addItem; ItemExecutionAdapter later sets its final status. The
 * service is a system Job whose run loop restores saved items, drains the queue into the list and,
 * when the queue is idle and something changed, stores the list and notifies listeners. The list
 * is guarded by synchronizing on it, and start wires the collaborators and schedules the job.
 */
package com.raldaro.toadext.history.services.impl;

import com.raldaro.toadext.history.ISqlHistoryListener;
import com.raldaro.toadext.history.SqlHistoryEvent;
import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.history.services.ISqlHistoryService;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.ModelCollectionAdapter;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutionListener;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.util.IFilter;
import com.raldaro.toadext.util.IPersistenceManager;
import com.raldaro.toadext.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

class SqlHistoryService extends Job implements ISqlHistoryService
{

    /**
     * Soft limit: truncateItemList may keep more than this when enough items are pinned.
     */
    private static final int MAX_SIZE = 100;
    /**
     * Hand-off between executor listeners and the job; when all 30 slots are full, addItem blocks
     * its caller until the job takes one.
     */
    private final ArrayBlockingQueue<SqlHistoryItem> queue = new ArrayBlockingQueue<SqlHistoryItem>(30);
    private final ArrayList<SqlHistoryItem> items = new ArrayList<SqlHistoryItem>();
    private final ListenerList<ISqlHistoryListener> listeners = new ListenerList<ISqlHistoryListener>();
    /**
     * Set by each change and cleared in run once the list has been handed to the persistence
     * manager; volatile because callers and the job run on different threads.
     */
    private volatile boolean changed;
    private IConnectionService connectionService;
    private IPersistenceManager<ArrayList<SqlHistoryItem>> persistenceManager;

    public SqlHistoryService()
    {
        super("SQL History Service"); //$NON-NLS-1$
        setSystem(true);
        setPriority(Job.DECORATE);
    }

    public void start()
    {
        // This also registers the adapter that starts capturing executions, so nothing is recorded
        // before start.
        setConnectionService(PlatformUI.getWorkbench().getService(IConnectionService.class));
        setPersistenceManager(new SqlHistoryPersistenceManager(Platform.getBundle("com.raldaro.toadext.history"))); //$NON-NLS-1$
        schedule();
    }

    public void addItem(SqlHistoryItem item)
    {
        // An interrupt while waiting for queue space drops the item silently.
        try
        {
            // Wait to queue.
            queue.put(item);
        }
        catch (InterruptedException e)
        {
            // Ignore
        }
    }

    public void pinItem(SqlHistoryItem item, boolean pin)
    {
        synchronized (items)
        {
            // The item is changed in place under the list lock; the change reaches disk on the
            // job's next idle poll.
            item.setPinned(pin);
            changed = true;
        }
    }

    final public void removeItems(IFilter<SqlHistoryItem> filter)
    {
        // The lock is held for the whole scan, so the job cannot add or store items midway;
        // changed is set even when nothing matched.
        synchronized (items)
        {
            for (Iterator<SqlHistoryItem> i = items.iterator(); i.hasNext();)
            {
                if (filter.matches(i.next()))
                {
                    i.remove();
                }
            }

            changed = true;
        }
    }

    public void addListener(ISqlHistoryListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ISqlHistoryListener listener)
    {
        listeners.remove(listener);
    }

    public List<SqlHistoryItem> getItems()
    {
        synchronized (items)
        {
            // A copy made under the lock, so callers can iterate it while the job keeps changing
            // the list.
            return new ArrayList<SqlHistoryItem>(items);
        }
    }

    public void setItemStatus(SqlHistoryItem item, int status)
    {
        item.setStatus(status);
        changed = true;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        long counter = 0;

        if (persistenceManager != null)
        {
            synchronized (items)
            {
                // Restored items are appended before the first event, so listeners first see the
                // saved history.
                items.addAll(persistenceManager.restore());
            }
        }

        fireEvent();

        do
        {
            try
            {
                // The 200 ms timeout lets the loop check for cancellation and flush changes while
                // no new item arrives.
                SqlHistoryItem item = queue.poll(200, TimeUnit.MILLISECONDS);
                if (item == null)
                {
                    if (changed)
                    {
                        if (persistenceManager != null)
                        {
                            synchronized (items)
                            {
                                // Stored under the lock so the list cannot change while it is
                                // serialized; the event is fired after the lock is released.
                                persistenceManager.store(items);
                                changed = false;
                            }

                            fireEvent();
                        }
                    }
                    continue;
                }

                synchronized (items)
                {
                    // Truncate history
                    truncateItemList(MAX_SIZE);

                    // Make sure we don't store the same items but remember execution count.
                    int executionCount = 0;
                    boolean pinned = item.isPinned();
                    // Matching relies on SqlHistoryItem's equals; a match replaces the older entry
                    // and carries over its execution count and pinned flag, so an entry already
                    // run twice comes back with executions 3.
                    int i = items.indexOf(item);
                    if (i != -1)
                    {
                        executionCount = items.get(i).getExecutions();
                        pinned = items.get(i).isPinned();
                        items.remove(item);
                    }

                    // With no connection for the item's UUID, the older duplicate stays removed
                    // and the new item is not added; otherwise it goes to index 0, so the list
                    // reads newest first.
                    if (connectionService.getConnection(item.getUUID()) != null)
                    {
                        item.setExecutions(executionCount + 1);
                        item.setPinned(pinned);

                        // Only add the item if a connection exists.
                        items.add(0, item);
                    }

                    changed = true;
                }

                // Fire event every 100th item instead of every time.
                if (counter++ % 100 == 0)
                {
                    // Because of the post-increment, the first queued item fires an event, then
                    // the 101st, 201st and so on; the idle store pass notifies for the rest.
                    fireEvent();
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt while polling ends the job as cancelled.
                return Status.CANCEL_STATUS;
            }
            catch (Exception e)
            {
                return new Status(IStatus.ERROR, "com.raldaro.toadext.history", e.getMessage(), e); //$NON-NLS-1$
            }
        }
        while (!monitor.isCanceled());
        return Status.CANCEL_STATUS;
    }

    void truncateItemList(int maxSize)
    {
        // Sorts oldest first by timestamp, then removes unpinned items from the front until the
        // size reaches maxSize. Example: with 101 items and the oldest pinned, the second oldest
        // is removed; if every item is pinned, none are removed.
        if (items.size() > maxSize)
        {
            Collections.sort(items, new ItemComparator());

            for (Iterator<SqlHistoryItem> i = items.iterator(); i.hasNext() && items.size() > maxSize;)
            {
                SqlHistoryItem item = i.next();
                if (!item.isPinned())
                {
                    i.remove();
                }
            }
        }
    }

    void setConnectionService(IConnectionService connectionService)
    {
        this.connectionService = connectionService;
        // The adapter hooks every current and later connection and drops a connection's items when
        // that connection is removed.
        connectionService.addCollectionListener(new ConnectionServiceAdapter(connectionService, this));
    }

    void setPersistenceManager(IPersistenceManager<ArrayList<SqlHistoryItem>> persistenceManager)
    {
        this.persistenceManager = persistenceManager;
    }

    private void fireEvent()
    {
        SqlHistoryEvent event = new SqlHistoryEvent(this);

        // Listeners are called on the job's thread.
        for (ISqlHistoryListener listener : listeners)
        {
            listener.changed(event);
        }
    }

    /**
     * Listens on each connection's user SQL executor and turns qualifying commands into queued
     * history items.
     */
    static final class ConnectionServiceAdapter extends ModelCollectionAdapter<IMConnection> implements ISqlExecutionListener
    {

        private final ISqlHistoryService sqlHistoryService;
        private final IConnectionService connectionService;

        public ConnectionServiceAdapter(IConnectionService connectionService, ISqlHistoryService sqlHistoryService)
        {
            this.connectionService = connectionService;
            this.sqlHistoryService = sqlHistoryService;

            for (IMConnection connection : connectionService.getConnections())
            {
                connection.getUserSqlExecutor().addListener(this);
            }
        }

        @Override
        protected void modelAdded(IModelCollection<IMConnection> collection, IMConnection connection)
        {
            connection.getUserSqlExecutor().addListener(this);
        }

        @Override
        protected void modelRemoved(IModelCollection<IMConnection> collection, IMConnection connection)
        {
            connection.getUserSqlExecutor().removeListener(this);
            // History of the removed connection is dropped by matching its UUID.
            sqlHistoryService.removeItems(new ItemsByUuidFilter(connection.getUUID()));
        }

        public void handleEvent(SqlExecutionEvent event)
        {
            ISqlCommand command = event.getSqlCommand();
            // Only BEFORE_EXECUTE events for commands with USER log level are recorded; the item
            // takes the connection's UUID and its current schema name.
            if (event.type == SqlExecutionEventType.BEFORE_EXECUTE && command.getLogLevel() == ISqlCommand.LogLevel.USER)
            {
                ISqlExecutor sqlExecutor = event.getSqlExecutor();
                IMConnection connection = connectionService.getConnection(sqlExecutor);
                String schemaName = connection.getCurrentSchema().getName();

                SqlHistoryItem item = new SqlHistoryItem(connection.getUUID(), schemaName, command.getSource());

                // The per-item listener is attached before the item is queued, so its status is
                // updated when this execution ends.
                sqlExecutor.addListener(new ItemExecutionAdapter(sqlHistoryService, item));
                sqlHistoryService.addItem(item);
            }
        }
    }

    static final class ItemComparator implements Comparator<SqlHistoryItem>
    {

        public int compare(SqlHistoryItem a, SqlHistoryItem b)
        {
            return a.getTimestamp().compareTo(b.getTimestamp());
        }
    }

    /**
     * One-shot listener for a single item: on the first completion or failure it removes itself
     * from the executor and records the final status.
     */
    static final class ItemExecutionAdapter extends SqlExecutionAdapter
    {

        private final SqlHistoryItem item;
        private final ISqlHistoryService sqlHistoryService;

        public ItemExecutionAdapter(ISqlHistoryService sqlHistoryService, SqlHistoryItem item)
        {
            this.sqlHistoryService = sqlHistoryService;
            this.item = item;
        }

        @Override
        protected void onExecutionException(SqlExecutionEvent event)
        {
            event.getSqlExecutor().removeListener(this);
            sqlHistoryService.setItemStatus(item, SqlHistoryItem.FAILED);
        }

        @Override
        protected void afterExecute(SqlExecutionEvent event)
        {
            event.getSqlExecutor().removeListener(this);
            sqlHistoryService.setItemStatus(item, SqlHistoryItem.SUCCEEDS);
        }
    }

    static final class ItemsByUuidFilter implements IFilter<SqlHistoryItem>
    {

        private final UUID uuid;

        public ItemsByUuidFilter(UUID uuid)
        {
            this.uuid = uuid;
        }

        public boolean matches(SqlHistoryItem item)
        {
            return item.getUUID().equals(uuid);
        }
    }
}
