package com.raldaro.toadext.oracle.tns;

import java.io.IOException;
import java.util.List;

/**
 * An Oracle Home: its name, its directory and the directory of its
 * tnsnames.ora.
 */
public interface IOracleHome {

	String getName();

	String getHomePath();

	/**
	 * @return the directory holding tnsnames.ora.
	 */
	String getTnsNamesPath();

	/**
	 * @return the net services of tnsnames.ora; empty if the file is missing.
	 */
	List<INetService> getNetServices() throws IOException;
}
