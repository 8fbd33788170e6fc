/*
 * Implemented by parts or services that expose a current connection and announce its changes to
 * registered listeners.
 */
package com.raldaro.toadext.ui.services;

import com.raldaro.toadext.models.IMConnection;

public interface IConnectionProvider {
    public IMConnection getConnection();

    public void addActiveConnectionListener(IActiveConnectionListener toAdd);

    public void removeActiveConnectionListener(IActiveConnectionListener toRemove);
}
