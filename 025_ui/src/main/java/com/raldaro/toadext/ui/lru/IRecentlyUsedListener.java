/*
 * Callback interface that receives each RecentlyUsedEvent a recently used service fires.
 */
package com.raldaro.toadext.ui.lru;

public interface IRecentlyUsedListener {
    public void handleEvent(RecentlyUsedEvent event);
}
