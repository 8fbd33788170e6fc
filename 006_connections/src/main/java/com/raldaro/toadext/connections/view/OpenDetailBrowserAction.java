/*
 * Opens the detail browser for the selected connection, passing true as the second argument.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;

public class OpenDetailBrowserAction extends AbstractConnectionAction {
	protected void doRun(IAction action) throws Exception {
		DetailBrowser.open(getConnection(), true);
	}
}
