/*
 * Base for history view actions: it keeps the view passed to init and looks up the SQL history
 * service through that view's site, so init must run before getSqlHistoryService.
 */
package com.raldaro.toadext.history.actions;

import com.raldaro.toadext.history.services.ISqlHistoryService;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

abstract class AbstractSqlHistoryAction extends ToadextActionDelegate implements IViewActionDelegate
{

    private IViewPart view;

    public void init(IViewPart view)
    {
        this.view = view;
    }

    protected ISqlHistoryService getSqlHistoryService()
    {
        return view.getSite().getService(ISqlHistoryService.class);
    }
}
