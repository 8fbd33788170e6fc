/*
 * Base class for part-bound listeners that turns connection collection events and
 * active-connection changes into overridable hooks, each empty by default. The constructor
 * registers the instance with the shared active connection service and with the part site's
 * connection service. It also adds a page part listener that removes both registrations, and
 * itself, when that part closes. Subclasses override only the hooks they need; handleEvent and
 * connectionChanged are final, so the dispatch itself stays fixed.
 */
package com.raldaro.toadext.ui.services;

import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelCollectionEvent;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.util.PartAdapter;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

public abstract class ConnectionServiceAdapter implements IModelCollectionListener<IMConnection>, IActiveConnectionListener {
    public ConnectionServiceAdapter(IWorkbenchPart part) {
        final IWorkbenchPartSite site = part.getSite();
        final IWorkbenchPage page = site.getPage();

        // Looked up from the part site; a null result would fail at the addCollectionListener call
        // below.
        final IConnectionService connectionService = site.getService(IConnectionService.class);

        page.addPartListener(new PartAdapter() {
            @Override
            public void partClosed(IWorkbenchPart closedPart) {
                // Identity comparison: only the part this adapter was built for triggers the
                // cleanup.
                if (closedPart == part) {
                    ActiveConnectionService.getDefault().removeActiveConnectionListener(ConnectionServiceAdapter.this);
                    connectionService.removeCollectionListener(ConnectionServiceAdapter.this);
                    page.removePartListener(this);
                }
            }
        });

        ActiveConnectionService.getDefault().addActiveConnectionListener(this);
        connectionService.addCollectionListener(this);
    }

    public final void handleEvent(ModelCollectionEvent<IMConnection> event) {
        IMConnection cn = event.model;

        switch (event.type) {
        case ADD:
            handleNewConnection(cn);
            break;
        case REMOVE:
            handleRemoveConnection(cn);
            break;
        // RESOLVED events raise an exception instead of reaching a hook.
        case RESOLVED:
            throw new UnsupportedOperationException();
        case CHANGE:
            // A change to the STATE property is split by isLoggedOn into logon or logoff; any
            // other property goes to handlePropertyChanged along with that property.
            if (event.property == MConnection.IConnectionProperties.STATE) {
                if (cn.isLoggedOn()) {
                    handleLogon(cn);
                } else {
                    handleLogoff(cn);
                }
            } else {
                handlePropertyChanged(cn, event.property);
            }
        }
    }

    /**
     * The part argument is dropped; only the connection reaches handleActivateConnection.
     */
    public final void connectionChanged(IWorkbenchPart part, IMConnection cn) {
        handleActivateConnection(cn);
    }

    protected void handleNewConnection(IMConnection cn) {
    }

    protected void handleRemoveConnection(IMConnection cn) {
    }

    protected void handleLogon(IMConnection cn) {
    }

    protected void handleLogoff(IMConnection cn) {
    }

    protected void handlePropertyChanged(IMConnection cn, ModelProperty property) {
    }

    protected void handleActivateConnection(IMConnection cn) {
    }
}
