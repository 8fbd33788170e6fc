package com.raldaro.toadext.oracle.sql;

import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlExecutor;
import com.raldaro.toadext.sql.adapter.IClobCreator;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL executor for oracle. The driver comes from a private class loader, so
 * connections are opened with {@link Driver#connect(String, Properties)}
 * rather than through the DriverManager.
 * 
 */
public class SqlExecutorOracle extends SqlExecutor implements IClobCreator {

  private static final Pattern CONNECT_AS = Pattern.compile(" +as +(sysdba|sysoper) *$", Pattern.CASE_INSENSITIVE);
  private static final Pattern PLSQL_BLOCK = Pattern.compile("^\\s*(begin|declare|call)\\b", Pattern.CASE_INSENSITIVE);

  private final Driver driver;
  private final ISqlValueParser parser = new OracleSqlValueParser();

  /**
   * Constructs an executor.
   * 
   * @param driver - the oracle jdbc driver, may be null when no driver was found.
   */
  public SqlExecutorOracle(Driver driver) {
    this.driver = driver;
  }

  @Override
  protected Connection createConnection(String name, String password, Properties props) throws SQLException {
    if (driver == null) {
      throw new SQLException("No Oracle JDBC driver found");
    }
    String url = new OracleConnectionProperties(props).getJdbcConnectString();
    if (!url.startsWith("jdbc:")) {
      url = "jdbc:oracle:thin:@" + url;
    }
    Properties info = new Properties();
    Matcher matcher = CONNECT_AS.matcher(name);
    if (matcher.find()) {
      info.setProperty("internal_logon", matcher.group(1).toLowerCase());
      name = name.substring(0, matcher.start());
    }
    info.setProperty("user", name.trim());
    info.setProperty("password", password);
    Connection connection = driver.connect(url, info);
    if (connection == null) {
      throw new SQLException("The JDBC driver does not accept the URL " + url);
    }
    return connection;
  }

  @Override
  protected double getDatabaseVersion() throws SqlExecutionException {
    try {
      DatabaseMetaData meta = getConnection().getMetaData();
      return meta.getDatabaseMajorVersion() + meta.getDatabaseMinorVersion() / 10.0;
    } catch (SQLException e) {
      throw new SqlExecutionException(e, null);
    }
  }

  @Override
  protected Statement createStatement(ISqlCommand cmd) throws SQLException {
    String sql = cmd.getSource();
    if (PLSQL_BLOCK.matcher(sql).find()) {
      return getConnection().prepareCall(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    Object[] parameters = cmd.getParameters();
    if (parameters != null && parameters.length > 0) {
      return getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    return getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  protected PreparedStatement getPreparedStatement(Statement statement) {
    return statement instanceof PreparedStatement ? (PreparedStatement) statement : null;
  }

  @Override
  public ISqlValueParser getSqlValueParser() {
    return parser;
  }

  @Override
  public IDataset newDataset() {
    return new OracleDataset();
  }

  @Override
  public Clob createTemporaryClob(String text) throws SQLException {
    Clob clob = getConnection().createClob();
    clob.setString(1, text);
    return clob;
  }

  @Override
  public void freeTemporaryClob(Clob temp) throws SQLException {
    temp.free();
  }
}
