/*
 * Contract for a recently used list of stored database objects that notifies registered listeners;
 * contains accepts any object.
 */
package com.raldaro.toadext.ui.lru;

import com.raldaro.toadext.models.IStoredDBO;

public interface IRecentlyUsedService {
    public void add(IStoredDBO model);
    
    public void addListener(IRecentlyUsedListener listener);
    
    public void removeListener(IRecentlyUsedListener listener);
    
    public boolean contains(Object model);
}
