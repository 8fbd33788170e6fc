package com.raldaro.toadext.ui.actions;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.services.IConnectionProvider;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Action delegate that works on the connection of its part or of the selection.
 */
public abstract class AbstractConnectionAction extends ToadextActionDelegate implements IViewActionDelegate, IObjectActionDelegate {

    private IWorkbenchPart part;

    private ISelection selection;

    public void init(IViewPart view) {
        this.part = view;
    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.part = targetPart;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        this.selection = selection;
        action.setEnabled(getConnection() == null && part instanceof IConnectionProvider ? false : isEnabled());
    }

    @Override
    protected boolean doConfirm(IAction action) {
        return isEnabled();
    }

    protected IWorkbenchPart getPart() {
        return part;
    }

    protected IWorkbenchPartSite getSite() {
        return part.getSite();
    }

    protected IMConnection getConnection() {
        if (part instanceof IConnectionProvider) {
            return ((IConnectionProvider) part).getConnection();
        }
        List<IMConnection> connections = filterSelectionByClass(selection, IMConnection.class);
        return connections.isEmpty() ? null : connections.get(0);
    }

    protected boolean isLoginRequired() {
        return true;
    }

    protected boolean isEnabled() {
        IMConnection connection = getConnection();
        return connection != null && (!isLoginRequired() || connection.isLoggedOn());
    }
}
