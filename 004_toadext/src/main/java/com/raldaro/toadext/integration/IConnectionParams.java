/*
 * Contract for a mutable set of connection settings. It has a getter and setter pair for each
 * field, a validity check, and a comparison against an existing MConnection.
 */
package com.raldaro.toadext.integration;

import com.raldaro.toadext.models.MConnection;

public interface IConnectionParams {

    String getAlias();

    String getDisplayName();

    boolean isAutoLogon();

    String getSID();

    String getServiceName();

    String getUserName();

    String getPassword();

    String getHost();

    int getPort();

    String getConnectAs();

    int getConnectionMethod();

    String getOracleHomePath();

    boolean isSavePassword();

    void setDisplayName(String displayName);

    void setAlias(String alias);

    void setUserName(String userName);

    void setPassword(String password);

    void setSID(String SID);

    void setServiceName(String serviceName);

    void setHost(String host);

    void setPort(int port);

    void setAutoLogon(boolean autoLogon);

    void setSavePassword(boolean savePassword);

    void setConnectAs(String connectAs);

    void setConnectionMethod(int connectionMethod);

    void setOracleHomePath(String oracleHomePath);

    /**
     * True when the settings are enough to describe a connection.
     */
    boolean isValid();

    /**
     * Tells whether the given connection has the same user and address, with commonName as an
     * alternate way to match.
     */
    boolean hasSameParams(MConnection connection, String commonName);

}
