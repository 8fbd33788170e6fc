/*
 * View action that copies the current selection to the clipboard by running a new
 * CopySelectionToClipboardAction each time; the view passed to init is not kept.
 */
package com.raldaro.toadext.history.actions;

import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class CopyToClipboardAction extends ToadextActionDelegate implements IViewActionDelegate
{

    public void init(IViewPart view)
    {
    }

    protected void doRun(IAction action) throws Exception
    {
        new CopySelectionToClipboardAction().run();
    }
}
