package com.raldaro.toadext.oracle.tns;

/**
 * A net service name of tnsnames.ora.
 */
public interface INetService {

	String getAlias();

	/**
	 * @return the connect descriptor, e.g.
	 *         (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=s)))
	 */
	String getAddressName();

	String getHost();

	int getPort();

	/**
	 * @return the SID or null if the descriptor names a service.
	 */
	String getSID();

	String getServiceName();
}
