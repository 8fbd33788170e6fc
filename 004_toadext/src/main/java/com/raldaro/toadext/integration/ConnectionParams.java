/*
 * Mutable holder for one database connection's settings, filled through setters and checked by
 * isValid and hasSameParams. Strings start empty, the port at 1521 and the connection method at 1.
 * A fresh object is therefore invalid until an alias is set, or a host with a SID or service name.
 * hasSameParams matches these settings against an existing MConnection, either by network address
 * or by a name found in its custom JDBC string.
 */
package com.raldaro.toadext.integration;

import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.oracle.sql.OracleConnectionProperties;
import com.raldaro.toadext.util.Str;

public class ConnectionParams implements IConnectionParams {

    /**
     * Every string field starts as "", so the equals and equalsIgnoreCase calls in hasSameParams
     * meet no null unless a setter stores one.
     */
    private String displayName = "";
    private String alias = "";
    private String userName = "";
    private String password = "";
    private String SID = "";
    private String serviceName = "";
    private String host = "";
    /**
     * Default port; isValid treats zero or a negative value as missing.
     */
    private int port = 1521;
    private boolean autoLogon = false;
    private boolean savePassword = false;
    private String connectAs = "";
    /**
     * Stored and returned as given; this class checks no range for it.
     */
    private int connectionMethod = 1;
    private String oracleHomePath = "";

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getConnectionMethod()
     */
    public int getConnectionMethod() {
        return connectionMethod;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getOracleHomePath()
     */
    public String getOracleHomePath() {
        return oracleHomePath;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getDisplayName()
     */
    public String getDisplayName() {
        return displayName;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getHost()
     */
    public String getHost() {
        return host;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getPassword()
     */
    public String getPassword() {
        return password;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getPort()
     */
    public int getPort() {
        return port;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getSID()
     */
    public String getSID() {
        return SID;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getServiceName()
     */
    public String getServiceName() {
        return serviceName;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getUserName()
     */
    public String getUserName() {
        return userName;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#isAutoLogon()
     */
    public boolean isAutoLogon() {
        return autoLogon;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#isSavePassword()
     */
    public boolean isSavePassword() {
        return savePassword;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#isValid()
     */
    public boolean isValid() {

        /* in toad we either have alias and that's it or we have ip, port and sid */

        if ((port <= 0 || Str.isEmpty(host) || ("".equals(SID) && "".equals(serviceName)))
                && Str.isEmpty(alias)) {
            // Reached only when the alias is empty and some address part is missing: port <= 0,
            // host empty per Str.isEmpty, or both SID and serviceName equal to "". Example: host
            // "db", port 1521, SID "", serviceName "" and alias "" gives false; setting alias to
            // "x" alone makes it true. SID and serviceName are compared with "" literally, so a
            // null there counts as set.
            return false;
        }

        // Either the alias alone suffices, or host, a positive port and a SID or service name
        // together.
        return true;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getAlias()
     */
    public String getAlias() {
        return this.alias;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#getConnectAs()
     */
    public String getConnectAs() {
        return this.connectAs;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setDisplayName(java.lang.String)
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setAlias(java.lang.String)
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setUserName(java.lang.String)
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setPassword(java.lang.String)
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setSID(java.lang.String)
     */
    public void setSID(String SID) {
        this.SID = SID;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setServiceName(java.lang.String)
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setHost(java.lang.String)
     */
    public void setHost(String host) {
        this.host = host;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setPort(int)
     */
    public void setPort(int port) {
        this.port = port;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setAutoLogon(boolean)
     */
    public void setAutoLogon(boolean autoLogon) {
        this.autoLogon = autoLogon;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setSavePassword(boolean)
     */
    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setConnectAs(java.lang.String)
     */
    public void setConnectAs(String connectAs) {
        this.connectAs = connectAs;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setConnectionMethod(int)
     */
    public void setConnectionMethod(int connectionMethod) {
        this.connectionMethod = connectionMethod;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#setOracleHomePath(java.lang.String)
     */
    public void setOracleHomePath(String oracleHomePath) {
        this.oracleHomePath = oracleHomePath;
    }

    /* (non-Javadoc)
     * @see com.raldaro.toadext.integration.IConnectionParams#hasSameParams(com.raldaro.toadext.models.MConnection, java.lang.String)
     */
    public boolean hasSameParams(MConnection connection, String commonName) {
        if (connection == null) {
            return false;
        }
        // Wraps the connection's properties to read its host, port, SID and custom JDBC string.
        OracleConnectionProperties properties = new OracleConnectionProperties(connection.getProperties());
        // Both conditions must hold. First, the user name must equal MConnection.getRealUserName
        // of the connection's user name, case-sensitively. Second, either the host matches
        // ignoring case, the port is equal and this SID or this serviceName equals the properties'
        // SID ignoring case; or commonName is non-empty and occurs in the lower-cased custom JDBC
        // string, so commonName must itself be lower case to match. Example: host "DBHOST" vs
        // "dbhost", port 1521 on both sides, serviceName "ORCL" vs SID "orcl" matches.
        if (!userName.equals(MConnection.getRealUserName(connection.getUserName()))
                || !(((host.equalsIgnoreCase(properties.getHost()) && properties.getPort() == this.port
                && (SID.equalsIgnoreCase(properties.getSID()) || serviceName.equalsIgnoreCase(properties.getSID())))
                || (properties.getCustomJdbcConnectString().toLowerCase().contains(commonName)) && !"".equals(commonName)))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Lists display name, service name, host and user name.
        return new StringBuilder("ConnectionParams: ").append(getDisplayName()).append(" serviceName: ").append(getServiceName()).append(" host: ")
                .append(getHost()).append(" userName: ").append(getUserName()).toString();
    }

}
