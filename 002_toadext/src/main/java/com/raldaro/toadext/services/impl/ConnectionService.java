package com.raldaro.toadext.services.impl;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelCollectionEvent;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.sql.ISqlExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds the connections in a model collection, restores them from its stores on start and writes them back whenever
 * the collection changes and on stop.
 */
public class ConnectionService implements IConnectionService {

	private static final Logger logger = Logger.getLogger(ConnectionService.class);

	private final IModelCollection<IMConnection> connections = new ModelCollection<IMConnection>(null, IMConnection.class);
	private final List<IConnectionStore> stores = new ArrayList<IConnectionStore>();
	private boolean started;

	private final IModelCollectionListener<IMConnection> storeListener = new IModelCollectionListener<IMConnection>() {
		public void handleEvent(ModelCollectionEvent<IMConnection> event) {
			if (started) {
				store();
			}
		}
	};

	public ConnectionService(Collection<? extends IConnectionStore> stores) {
		this.stores.addAll(stores);
		this.stores.sort(new Comparator<IConnectionStore>() {
			public int compare(IConnectionStore a, IConnectionStore b) {
				return Integer.compare(b.getPriority(), a.getPriority());
			}
		});
		connections.addListener(storeListener);
	}

	public void start() {
		for (IConnectionStore store : stores) {
			try {
				store.restore(this);
			} catch (IOException e) {
				logger.error("Can't restore connections from " + store.getClass().getName(), e);
			}
		}
		started = true;
	}

	public void stop() {
		store();
		started = false;
	}

	private void store() {
		for (IConnectionStore store : stores) {
			try {
				store.store(this);
			} catch (IOException e) {
				logger.error("Can't store connections in " + store.getClass().getName(), e);
			}
		}
	}

	public List<IMConnection> getConnections() {
		return connections.getModels();
	}

	public List<IMConnection> getConnections(Origin origin) {
		List<IMConnection> result = new ArrayList<IMConnection>();
		for (IMConnection connection : connections) {
			if (connection.getOrigin() == origin) {
				result.add(connection);
			}
		}
		return result;
	}

	public IMConnection getConnection(UUID uuid) {
		for (IMConnection connection : connections) {
			if (connection.getUUID().equals(uuid)) {
				return connection;
			}
		}
		return null;
	}

	public IMConnection getConnection(ISqlExecutor executor) {
		return MConnection.getConnection(executor);
	}

	public void addConnection(IMConnection connection) {
		connections.put(connection);
	}

	public void removeConnection(IMConnection connection) {
		connections.remove(connection);
	}

	public void addCollectionListener(IModelCollectionListener<IMConnection> listener) {
		connections.addListener(listener);
	}

	public void removeCollectionListener(IModelCollectionListener<IMConnection> listener) {
		connections.removeListener(listener);
	}
}
