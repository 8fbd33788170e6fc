/*
 * Service factory that supplies only ISqlHistoryService and returns null for any other interface.
 */
package com.raldaro.toadext.history.services.impl;

import com.raldaro.toadext.history.services.ISqlHistoryService;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public class SqlHistoryServiceFactory extends AbstractServiceFactory
{

    @SuppressWarnings("unchecked")
    public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator)
    {
        // Only allow ISqlHistoryService
        if (!ISqlHistoryService.class.equals(serviceInterface))
        {
            return null;
        }

        // Reuse the parent locator's service if it exists.
        Object service = parentLocator.getService(serviceInterface);
        // The parent's instance is shared when there is one; otherwise a new service is created
        // here without being started, so start still has to be called to schedule it.
        return service == null ? new SqlHistoryService() : service;
    }
}
