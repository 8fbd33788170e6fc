/*
 * Eclipse service factory for the recently used service: it returns the parent locator's instance
 * when there is one, so child scopes share one list, and creates a new one only when the parent
 * has none.
 */
package com.raldaro.toadext.ui.lru.impl;

import com.raldaro.toadext.ui.lru.IRecentlyUsedService;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class RecentlyUsedServiceFactory extends AbstractServiceFactory
{
    public Object create(Class serviceInterface, IServiceLocator parent, IServiceLocator local)
    {
        // Null for any other requested interface tells the framework this factory does not supply
        // it.
        if (!IRecentlyUsedService.class.equals(serviceInterface))
        {
            return null;
        }
        
        Object service = parent.getService(serviceInterface);
        if (service == null)
        {
            service = new RecentlyUsedService();
        }
        
        return service;
    }
}
