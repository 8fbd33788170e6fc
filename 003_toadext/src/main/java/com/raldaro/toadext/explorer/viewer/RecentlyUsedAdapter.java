/*
 * Keeps a tree viewer in step with the recently-used service: it registers itself on construction
 * and, on each event, refreshes only the element the event came from.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.ui.lru.IRecentlyUsedListener;
import com.raldaro.toadext.ui.lru.IRecentlyUsedService;
import com.raldaro.toadext.ui.lru.RecentlyUsedEvent;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.services.IServiceLocator;

class RecentlyUsedAdapter implements IRecentlyUsedListener
{
   private final TreeViewer viewer;

   public RecentlyUsedAdapter(IServiceLocator locator, TreeViewer viewer)
   {
      this.viewer = viewer;
      getRecentlyUsedService(locator).addListener(this);
   }

   /**
    * Needs a locator that yields the same service as the constructor did, otherwise this listener
    * stays registered.
    */
   public void dispose(IServiceLocator locator)
   {
      getRecentlyUsedService(locator).removeListener(this);
   }

   private IRecentlyUsedService getRecentlyUsedService(IServiceLocator locator)
   {
      return locator.getService(IRecentlyUsedService.class);
   }

   @Override
   public void handleEvent(RecentlyUsedEvent event)
   {
      viewer.refresh(event.getSource());
   }
}
