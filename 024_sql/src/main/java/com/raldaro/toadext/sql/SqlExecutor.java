/*
 * Abstract JDBC executor that owns one connection, opened by logon or reconnect from saved
 * settings, and runs each command in a fixed order: close its old statement, fire BEFORE_EXECUTE,
 * let the subclass create a statement, fire AFTER_CREATE_STATEMENT, execute, fire AFTER_EXECUTE.
 * Events go to this executor's listeners and then to the command's own listeners. Subclasses
 * supply the connection, statements, prepared-statement detection, version and value parser. Work
 * can also be routed through a pluggable runner that falls back to a shared static default.
 */
package com.raldaro.toadext.sql;

import com.dranevex.instrumentation.RuntimeIntelligence;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.util.ListenerList;
import com.raldaro.toadext.util.Str;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public abstract class SqlExecutor implements ISqlExecutor {

	private static final Logger logger = Logger.getLogger(SqlExecutor.class);
	/**
	 * Fallback runner: runs the runnable directly on the calling thread and returns true on
	 * success, rethrowing any failure wrapped in a RuntimeException.
	 */
	private static ISqlRunnableRunner defaultRunner = new ISqlRunnableRunner() {

		public boolean run(ISqlExecutor executor, ISqlRunnable runnable) {
			try {
				runnable.run(executor);
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Affects every executor without its own runner; passing null makes run throw
	 * IllegalStateException for those executors.
	 */
	public static void setDefaultRunner(ISqlRunnableRunner defaultRunner) {
		SqlExecutor.defaultRunner = defaultRunner;
	}
	
	protected Connection connection;
	private boolean loggedOn = false;
	private double version;
	/**
	 * Logon settings kept so reconnect can open a new connection without being given them again.
	 */
	private Properties properties;
	private String user;
	private String password;
	private ISqlRunnableRunner runner;
	/**
	 * Statement currently executing; it is set and cleared under this executor's lock, so a logoff
	 * from another thread can cancel it.
	 */
	private Statement currentStatement;

	/**
	 * Holds the version as text and is handed to feature tracking on every getVersion call.
	 */
	private final Properties internalProperties = new Properties();
	private final ListenerList<ISqlExecutionListener> listeners = new ListenerList<ISqlExecutionListener>();
	
	protected SqlExecutor() {
	}


	/**
	 * Settings are stored before logoff and reconnect because reconnect reads them from the
	 * fields; ON_LOGON fires only if reconnect returns normally.
	 */
	public final void logon(String name, String password, Properties props) throws SqlExecutionException {
		// save connection settings (needed to reconnect)
		this.properties = props;
		this.user = name;
		this.password = password;

		logoff();
		reconnect();
		fireExecutionEvent(new SqlExecutionEvent(this, ISqlExecutionListener.SqlExecutionEventType.ON_LOGON, null));
	}

	/**
	 * The logged-on flag and version are reset first, so a failure at any later step leaves the
	 * executor reporting logged off; a close error on the old connection is ignored.
	 */
	public final synchronized void reconnect() throws SqlExecutionException {	
		this.loggedOn = false;
		this.version = 0;
		
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (SQLException e) {
				// ignore
			}
		}
		
		try {

			this.connection = createConnection(this.user, this.password, this.properties);
			// With auto-commit off, changes stay uncommitted until a commit is issued on this
			// connection.
			this.connection.setAutoCommit(false);
			
		} catch (SQLException e) {
			// No command is involved here, so the exception's command is null.
			throw new SqlExecutionException(e, null);
		}
		
		configureConnection();
		
		this.version = getDatabaseVersion();
		// Reached only after connecting, configuring and reading the version have all succeeded.
		this.loggedOn = true;
		this.internalProperties.setProperty("Oracle version", String.valueOf(this.version));
		
	}
	
	protected abstract double getDatabaseVersion() throws SqlExecutionException;

	/**
	 * @throws SqlExecutionException
	 */
	protected void configureConnection() throws SqlExecutionException {
	}

	protected abstract Connection createConnection(String name, String password, Properties props) throws SQLException;

	@Override
	public final boolean isLoggedOn() {
		return this.loggedOn;
	}

	/**
	 * Without a connection this only stops feature tracking. Otherwise it cancels any running
	 * statement, closes the connection, always clears both fields in finally and fires ON_LOGOFF;
	 * SQL errors from cancel and close are swallowed.
	 */
	public final synchronized void logoff() {
		if (this.connection != null) {
			this.loggedOn = false;
			this.version = 0;
			try {
				if (this.currentStatement != null) {
					try {
						// cause currently running command to be canceled
						this.currentStatement.cancel();
					} catch (SQLException e) {
						// could not cancel the statement, but at least we
						// tried!
					}
				}
				this.connection.close();
			} catch (SQLException e) {
				// ignore
			} catch (RuntimeException e) {
				// stop feature tracking before propagating
				RuntimeIntelligence.featureStop("SqlExecutor");
				throw e;
			} catch (Error e) {
				RuntimeIntelligence.featureStop("SqlExecutor");
				throw e;
			} finally {
				this.currentStatement = null;
				this.connection = null;
			}
			fireExecutionEvent(new SqlExecutionEvent(this, ISqlExecutionListener.SqlExecutionEventType.ON_LOGOFF, null));
		}	
		RuntimeIntelligence.featureStop("SqlExecutor");
	}

	/**
	 * The old statement is closed first; the new one is returned still open and owned by the
	 * command. With no connection nothing runs and null is returned.
	 */
	public final <T extends Statement> T execute(ISqlCommand cmd) throws SqlExecutionException {
		cmd.close();
		exec(cmd);
		return cmd.getStatement();
	}

	/**
	 * Each command is closed before and after it runs, so no statement stays open; the first
	 * failure ends the loop and later commands do not run.
	 */
	public final void execute(ISqlScript script) throws SqlExecutionException {
		for (ISqlCommand cmd : script.getCommands()) {
			try {
				cmd.close();
				exec(cmd);
			} finally {
				cmd.close();
			}
		}
	}
	
	/**
	 * With no connection this silently does nothing. An SQLException is stored on the command,
	 * reported as ON_EXECUTION_EXCEPTION and rethrown. Any other exception triggers a logon with
	 * the saved settings; if that logon fails the original exception is reported like an SQL
	 * error, otherwise a generic exception caused by it is thrown, so the command fails even after
	 * a successful reconnect.
	 */
	private void exec(ISqlCommand cmd) throws SqlExecutionException {
		try {
			if (this.getConnection() != null) {

				long start = System.currentTimeMillis();
				
				try {
					this.executeCommand(cmd);
				} finally {
					long ms = System.currentTimeMillis() - start;
					// Logged in finally, so failures are logged too; this time also covers events
					// and statement creation, and newlines are flattened to keep one log line.
					logger.info(ms + "ms, " + cmd.toString(this.getSqlValueParser()).replace('\n', ' '));
				}
				
			}
		} catch (SQLException e) {
			throwExecutionException(cmd, e);
		} catch (Exception e) {
			try {		
				Platform.getLog(Platform.getBundle("com.raldaro.toadext")).log(new Status(Status.WARNING, "com.raldaro.toadext.sql", "automatic reconnect after unexpected exception", e));
				logon(user, password, properties);
			} catch (SqlExecutionException ese) {
				throwExecutionException(cmd, e);
			}
			throw (SqlExecutionException) new SqlExecutionException("An internal JDBC error has occured.\nReconnect to Database.", cmd).initCause(e);
		}
	}
	
	/**
	 * The exception is stored on the command before firing, so listeners can read it from the
	 * event's command.
	 */
	private void throwExecutionException(ISqlCommand cmd, Exception e) throws SqlExecutionException {
		cmd.setException(new SqlExecutionException(e, cmd));
		fireExecutionEvent(new SqlExecutionEvent(this, ISqlExecutionListener.SqlExecutionEventType.ON_EXECUTION_EXCEPTION, cmd));
		throw cmd.getException();
	}
	
	public final Connection getConnection() {
		return this.connection;
	}

	/**
	 * Statement creation runs under the lock so logoff sees either no statement or the new one;
	 * execution runs outside it, so logoff can cancel it meanwhile.
	 */
	private void executeCommand(ISqlCommand cmd) throws SQLException {
		fireExecutionEvent(new SqlExecutionEvent(this, ISqlExecutionListener.SqlExecutionEventType.BEFORE_EXECUTE, cmd));

		synchronized (this) {
			this.currentStatement = createStatement(cmd);
			cmd.setStatement(this.currentStatement);
		}
		fireExecutionEvent(new SqlExecutionEvent(this, ISqlExecutionListener.SqlExecutionEventType.AFTER_CREATE_STATEMENT, cmd));
		long startTime = System.currentTimeMillis();
		executeStatement(cmd);
		// Unlike the logged time, this covers only statement execution.
		cmd.setExecutionTime(System.currentTimeMillis()-startTime);
		fireExecutionEvent(new SqlExecutionEvent(this, ISqlExecutionListener.SqlExecutionEventType.AFTER_EXECUTE, cmd));
			
		synchronized (this) {
			this.currentStatement = null;
		}
	}

	protected abstract Statement createStatement(ISqlCommand cmd) throws SQLException;

	/**
	 * @param cmd
	 * @throws SQLException
	 */
	private void executeStatement(ISqlCommand cmd) throws SQLException {
		
		// When the text is blank after masking nothing is executed, yet AFTER_EXECUTE still fires
		// and the command keeps its new statement.
		String sql = cmd.getSource();
		Statement statement = cmd.getStatement();
		
		// only execute if something remains after masking
		if (Str.mask(sql, Str.MASK_COMMENTS).replace('\0', ' ').trim().length() > 0) {
			// A prepared statement gets the command's parameters bound by position, which needs
			// cmd to be a SqlCommand; otherwise the raw source runs as a plain statement.
			PreparedStatement ps = getPreparedStatement(statement);
			if (ps != null) {
				((SqlCommand)cmd).bindParameters(ps);
				ps.execute();
			} else {
				// With escape processing off, the driver receives the SQL text without rewriting
				// JDBC escape syntax.
				statement.setEscapeProcessing(false);
				statement.execute(sql);
			}
		}
	}

	protected abstract PreparedStatement getPreparedStatement(Statement statement);

	public final void addListener(ISqlExecutionListener listener) {
		this.listeners.add(listener);
	}

	public final void removeListener(ISqlExecutionListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Executor listeners are notified before the command's own listeners.
	 */
	protected final void fireExecutionEvent(SqlExecutionEvent e) {
		for (ISqlExecutionListener l : this.listeners) {
			l.handleEvent(e);
		}
		// Any command that is not a SqlCommand makes this cast throw ClassCastException.
		if (e.getSqlCommand() != null) {
			((SqlCommand)e.getSqlCommand()).fireSqlExecutionEvent(e);
		}
	}
	
	/**
	 * Returns 0 until a reconnect completes and again after logoff; each call also reports to
	 * feature tracking.
	 */
	public final double getVersion() {
		RuntimeIntelligence.featureTick("SqlExecutor", this.internalProperties);
		return this.version;
	}

	/**
	 * Returns the statement's current result set, or null when there is no connection or the
	 * statement produced none; the statement stays open, owned by the command.
	 */
	public final ResultSet fetch(ISqlCommand cmd) throws SqlExecutionException {
		cmd.close();
		exec(cmd);
		Statement s = cmd.getStatement();
		if (s != null) {
			try {
				return s.getResultSet();
			} catch (SQLException e) {
				throwExecutionException(cmd, e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * CLOB columns are read fully into a String one character at a time, so the value does not
	 * depend on the row afterwards; a NULL CLOB yields null, and every other type comes straight
	 * from getObject.
	 */
	public Object getObject(ResultSet row, int colId, int colType) throws SQLException, IOException {

		switch (colType) {
		case Types.CLOB:
			
			Clob clob = row.getClob(colId);
			
			if (clob != null) {
				BufferedReader in = new BufferedReader(clob.getCharacterStream());
				StringBuilder cellValue = new StringBuilder();
				int i;
				while ((i = in.read()) != -1) {
					cellValue.append((char) i);
				}
				in.close();
				return cellValue.toString();
			}

			return null;

		default:
			return row.getObject(colId);
		}
	}

	/**
	 * A runner set on this executor takes precedence over the static default.
	 */
	private ISqlRunnableRunner getRunner() {

		if (this.runner != null) {
			return this.runner;
		} else if (defaultRunner != null) {
			return defaultRunner;
		} else {
			throw new IllegalStateException("runner not initialized");
		}
		
	}
	
	public final boolean run(ISqlRunnable runnable) {
		return this.getRunner().run(this, runnable);
	}

	public final void setRunner(ISqlRunnableRunner runner) {
		this.runner = runner;
	}

	public abstract ISqlValueParser getSqlValueParser();
	
}
