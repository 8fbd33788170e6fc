/*
 * Tracks the connection of the most recently activated workbench part and rebroadcasts its changes
 * to registered listeners. A single lazily created instance hooks a part listener. When an
 * activated part is itself a connection provider, its current connection is published and the
 * instance subscribes to that part's own connection changes until the part is deactivated. Each
 * publish stores the connection in a field that getConnection reads back, then notifies listeners
 * inside a SafeRunnable.
 */
package com.raldaro.toadext.ui.services;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.util.PartAdapter;
import com.raldaro.toadext.util.ListenerList;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.IWorkbenchPart;

public final class ActiveConnectionService implements IConnectionProvider {
    private static ActiveConnectionService instance;

    /**
     * Last connection published; it stays set when a part is deactivated or when an activated part
     * has no connection.
     */
    private IMConnection cn = null;

    private final ListenerList<IActiveConnectionListener> listeners = new ListenerList<IActiveConnectionListener>();

    private final PartAdapter partListener = new PartAdapter() {
        // One shared forwarder, so the object removed on deactivation is the same one added on
        // activation.
        private final IActiveConnectionListener activeConnectionListener = new IActiveConnectionListener() {
            @Override
            public void connectionChanged(IWorkbenchPart part, IMConnection connection) {
                fireConnectionChangedEvent(part, connection);
            }
        };

        @Override
        public void partActivated(IWorkbenchPart part) {
            if (part instanceof IConnectionProvider) {
                IConnectionProvider provider = (IConnectionProvider) part;
                IMConnection cn = provider.getConnection();

                // A part with no connection publishes nothing, leaving the previous connection in
                // place.
                if (cn != null) {
                    fireConnectionChangedEvent(part, cn);
                }

                provider.addActiveConnectionListener(activeConnectionListener);
            }
        }

        @Override
        public void partDeactivated(IWorkbenchPart part) {
            if (part instanceof IConnectionProvider) {
                ((IConnectionProvider) part).removeActiveConnectionListener(activeConnectionListener);
            }
        }
    };

    /**
     * Synchronized so that concurrent first calls build one instance and hook one part listener.
     */
    public synchronized static ActiveConnectionService getDefault() {
        if (instance == null) {
            instance = new ActiveConnectionService();
        }
        return instance;
    }

    private ActiveConnectionService() {
        partListener.hook();
    }

    /**
     * Unhooks the part listener but keeps the instance, so a later getDefault returns the same,
     * still unhooked, instance.
     */
    public static void stop() {
        if (instance != null) {
            instance.partListener.unhook();
        }
    }

    @Override
    public void addActiveConnectionListener(IActiveConnectionListener toAdd) {
        listeners.add(toAdd);
    }

    @Override
    public void removeActiveConnectionListener(IActiveConnectionListener toRemove) {
        listeners.remove(toRemove);
    }

    private void fireConnectionChangedEvent(final IWorkbenchPart part, final IMConnection cn) {
        // The field is set before listeners run, so a listener that calls getConnection already
        // sees the new value.
        this.cn = cn;
        SafeRunnable.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                for (IActiveConnectionListener listener : listeners) {
                    listener.connectionChanged(part, cn);
                }
            }

            @Override
            public void handleException(Throwable e) {
                // Keeps SafeRunnable's default handling and also prints the trace; an exception
                // from one listener ends the loop, so later listeners miss that change.
                super.handleException(e);
                e.printStackTrace();
            }
        });
    }

    @Override
    public IMConnection getConnection() {
        return this.cn;
    }
}
