package com.raldaro.toadext.services;

import java.util.List;
import java.util.UUID;

import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.sql.ISqlExecutor;

/**
 * Holds the database connections of the workbench and keeps them across sessions.
 */
public interface IConnectionService {

	void start();

	void stop();

	List<IMConnection> getConnections();

	/**
	 * @return a new list of the connections of the given origin
	 */
	List<IMConnection> getConnections(Origin origin);

	IMConnection getConnection(UUID uuid);

	IMConnection getConnection(ISqlExecutor executor);

	void addConnection(IMConnection connection);

	void removeConnection(IMConnection connection);

	void addCollectionListener(IModelCollectionListener<IMConnection> listener);

	void removeCollectionListener(IModelCollectionListener<IMConnection> listener);
}
