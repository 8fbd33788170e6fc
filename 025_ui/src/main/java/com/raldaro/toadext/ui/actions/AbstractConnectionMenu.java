package com.raldaro.toadext.ui.actions;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

/**
 * Drop-down menu of the logged-on connections; choosing one calls onConnectionChanged().
 */
public abstract class AbstractConnectionMenu extends ToadextAction implements IMenuCreator {

    private Menu menu;

    public AbstractConnectionMenu() {
        super("connection-on", "Connection", "Select connection", SWT.DROP_DOWN);
        setMenuCreator(this);
    }

    protected abstract void onConnectionChanged(IMConnection connection);

    protected abstract IMConnection getActiveConnection();

    @Override
    protected void execute() {
    }

    public Menu getMenu(Control parent) {
        dispose();
        menu = new Menu(parent);
        IConnectionService service = PlatformUI.getWorkbench().getService(IConnectionService.class);
        IMConnection active = getActiveConnection();
        for (final IMConnection connection : service.getConnections()) {
            if (!connection.isLoggedOn()) {
                continue;
            }
            MenuItem item = new MenuItem(menu, SWT.CHECK);
            item.setText(connection.getDisplayName());
            item.setImage(IconFactory.get(connection));
            item.setSelection(connection == active);
            item.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    onConnectionChanged(connection);
                }
            });
        }
        return menu;
    }

    public Menu getMenu(Menu parent) {
        return null;
    }

    public void dispose() {
        if (menu != null && !menu.isDisposed()) {
            menu.dispose();
        }
        menu = null;
    }
}
