/*
 * Callback told which workbench part now supplies which connection when the active connection
 * changes.
 */
package com.raldaro.toadext.ui.services;

import com.raldaro.toadext.models.IMConnection;

import org.eclipse.ui.IWorkbenchPart;

public interface IActiveConnectionListener {
    public void connectionChanged(IWorkbenchPart part, IMConnection connection);
}
