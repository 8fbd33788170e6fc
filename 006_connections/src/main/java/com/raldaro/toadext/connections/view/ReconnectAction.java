/*
 * Calls reconnect on every executor of the selected connection in list order. An exception from
 * one executor ends the loop and leaves the rest untouched.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import java.util.List;

import org.eclipse.jface.action.IAction;

public class ReconnectAction extends AbstractConnectionAction {
	protected void doRun(IAction action) throws Exception {
		IMConnection connection = getConnection();
		List<ISqlExecutor> executors = connection.getAllExecutors();
		for (ISqlExecutor executor : executors) {
			executor.reconnect();
		}
	}
}
