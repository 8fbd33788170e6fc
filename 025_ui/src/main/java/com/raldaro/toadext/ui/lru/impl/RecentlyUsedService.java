/*
 * Keeps at most 20 stored database objects in most-recent-first order and notifies each listener
 * on every add and on every eviction.
 */
package com.raldaro.toadext.ui.lru.impl;

import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.ui.lru.IRecentlyUsedListener;
import com.raldaro.toadext.ui.lru.IRecentlyUsedService;
import com.raldaro.toadext.ui.lru.RecentlyUsedEvent;
import com.raldaro.toadext.util.ListenerList;

import java.util.ArrayList;
import java.util.List;

class RecentlyUsedService implements IRecentlyUsedService
{
    private static final int MAX_SIZE = 20;
    
    /**
     * Capacity MAX_SIZE + 1 fits the momentary 21st entry that add holds before trimming.
     */
    private final List<IStoredDBO> models = new ArrayList<IStoredDBO>(MAX_SIZE + 1);
    private final ListenerList<IRecentlyUsedListener> listeners = new ListenerList<IRecentlyUsedListener>();
    
    public void add(IStoredDBO model)
    {
        // Removing first moves a re-added model to the front instead of listing it twice.
        models.remove(model);
        models.add(0, model);
        fireEvent(model);
        
        // Example: with 20 entries, adding a new one gives 21, so index 20, the oldest, is removed
        // and a second event fires for it; the event alone does not tell an add from an eviction.
        if (models.size() > MAX_SIZE)
        {
            fireEvent(models.remove(MAX_SIZE));
        }
    }

    private void fireEvent(IStoredDBO model)
    {
        for (IRecentlyUsedListener listener : listeners)
        {
            // A new event object is built for each listener.
            listener.handleEvent(new RecentlyUsedEvent(model));
        }
    }
    
    public boolean contains(Object model)
    {
        return models.contains(model);
    }

    public void addListener(IRecentlyUsedListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(IRecentlyUsedListener listener)
    {
        listeners.remove(listener);
    }
}
