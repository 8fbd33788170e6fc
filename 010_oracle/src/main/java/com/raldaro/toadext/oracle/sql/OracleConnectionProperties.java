package com.raldaro.toadext.oracle.sql;

import com.raldaro.toadext.util.Str;

import java.util.Properties;

/**
 * Oracle connection properties.<br>
 *
 */
public final class OracleConnectionProperties {

  /**
   * These are the keys in the backing Properties. Setters and getters must use the same key.
   */
  final static String HOST = "host";
  final static String PORT = "port";
  final static String SID = "sid";
  final static String SERVICE_NAME = "serviceName";
  final static String TNS_PATH = "tnsPath";
  final static String CUSTOM_JDBC_CONNECT_STRING = "customJdbcConnectString";

  private final Properties properties;

  /**
   * Constructs a connection properties.
   * 
   * @param properties - connection properties.
   */
  public OracleConnectionProperties(Properties properties) {
    // The given Properties is kept, not copied, so the setters write through to the caller's
    // object.
    this.properties = properties;
  }
  
  /**
   * Returns the JDBC connect string: the <b>customJdbcConnectString</b> property if set,
   * otherwise a thin URL built from host, port and SID or service name.
   */
  public String getJdbcConnectString() {
    String cs = getCustomJdbcConnectString();
    // An empty custom string means a thin URL is built, for example
    // jdbc:oracle:thin:@//dbhost:1521/orcl for a service name, or
    // jdbc:oracle:thin:@dbhost:1521:orcl for a SID.
    if ("".equals(cs)) {
      StringBuilder sb = new StringBuilder();
      sb.append("jdbc:oracle:thin:@");
      if (isServiceName()) {
        sb.append("//").append(getHost()).append(":");
        sb.append(getPort()).append("/");
      } else {
        sb.append(getHost()).append(":");
        sb.append(getPort()).append(":");
      }
      sb.append(getSID());
      cs = sb.toString();
    } else {
      cs = Str.translate(cs, "\t\n\r", " ");
    }
    return cs;
  }

  /**
   * Returns the <b>customJdbcConnectString</b> property.
   * @return Non-null string value.
   */
  public String getCustomJdbcConnectString() {
    return properties.getProperty(CUSTOM_JDBC_CONNECT_STRING, "");
  }

  /**
   * Sets the <b>customJdbcConnectString</b> property.
   * @param url - a possibly null String value.
   */
  public void setCustomJdbcConnectString(String url) {
    setProperty(CUSTOM_JDBC_CONNECT_STRING, url);
  }
  
  /**
   * Returns the database servicename.
   */
  public String getSID() {
    return properties.getProperty(SID, "");
  }
  
  /**
   * Sets the database global servicename.
   */
  public void setSID(String sid) {
    setProperty(SID, sid);
  }

  /**
   * Returns true if the <b>sid</b> property holds a service name.
   */
  public boolean isServiceName() {
    // A missing property parses as false.
    return Boolean.parseBoolean(properties.getProperty(SERVICE_NAME));
  }

  /**
   * Sets whether the <b>sid</b> property holds a service name.
   */
  public void setServiceName(boolean serviceName) {
    // False removes the key instead of storing "false".
    setProperty(SERVICE_NAME, serviceName ? String.valueOf(true) : null);
  }

  /**
   * Returns the database port.
   */
  public int getPort() {
    // A missing port reads as 0. A non-numeric value throws NumberFormatException.
    return Integer.parseInt(properties.getProperty(PORT, "0"));
  }
  
  /**
   * Sets the database port.
   */
  public void setPort(int port) {
    setProperty(PORT, String.valueOf(port));
  }

  /**
   * Returns the host name or IP Address.
   */
  public String getHost() {
    return properties.getProperty(HOST, "");
  }
  
  /**
   * Sets the host name or the IP Address. 
   */
  public void setHost(String host) {
    setProperty(HOST, host);
  }

  /**
   * Returns the TNS path.
   */
  public String getTnsPath() {
    return properties.getProperty(TNS_PATH, "");
  }

  /**
   * Sets the TNS path.
   */
  public void setTnsPath(String path) {
    setProperty(TNS_PATH, path);
  }

  /**
   * All setters go through here, so an unset property is absent and the getters' defaults apply.
   */
  private void setProperty(String key, String value) {
    if (Str.isEmpty(value)) {
      properties.remove(key); // empty values are not stored
    } else {
      properties.setProperty(key, value);
    }
  }
}
