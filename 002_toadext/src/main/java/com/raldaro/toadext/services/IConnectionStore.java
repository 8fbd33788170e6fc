package com.raldaro.toadext.services;

import java.io.IOException;

/**
 * Reads connections into and writes them from a connection service. Stores are
 * restored in the order of their priority, the highest first.
 */
public interface IConnectionStore {

	void store(IConnectionService connectionService) throws IOException;

	void restore(IConnectionService connectionService) throws IOException;

	int getPriority();
}
