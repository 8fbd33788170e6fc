package com.raldaro.toadext.sql;

import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.util.ListenerList;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class represents a single SQL statement to be executed.
 */
public class SqlCommand implements ISqlCommand {

	private final CharSequence source;
	private final Object[] parameters;
	private final String terminator;
	private LogLevel logLevel = LogLevel.INTERNAL;
	private Statement stmt = null;
	private SqlExecutionException exception;
	private long executionTime;
	
	/**
	 * Listeners receive only events whose command is this instance. SqlExecutor relays them after
	 * its own listeners.
	 */
	private final ListenerList<ISqlExecutionListener> listeners = new ListenerList<ISqlExecutionListener>();
	
	/**
	 * @param source
	 *            valid SQL statement
	 */
	public SqlCommand(CharSequence source) {
		// The default terminator ";" is appended by toString but is not part of the executed
		// source.
		this(source, ";");
	}

	/**
	 * @param source
	 *            valid SQL Statement
	 * @param terminator
	 *            the command terminator (can be null)
	 */
	public SqlCommand(CharSequence source, String terminator) {
		this(source, terminator, new Object[0]);
	}

	/**
	 * @param source
	 *            the SQL statement to create
	 * @param parameters
	 *            the list of parameters
	 */
	public SqlCommand(CharSequence source, Object[] parameters) {
		this(source, ";", parameters);
	}

	/**
	 * @param source
	 *            the SQL statement to create
	 * @param terminator
	 *            the command terminator (can be null)
	 * @param parameters
	 *            the list of parameters
	 */
	public SqlCommand(CharSequence source, String terminator, Object[] parameters) {
		this.source = source;
		this.terminator = terminator;
		this.parameters = parameters;
	}

	protected void bindParameters(PreparedStatement ps) throws SQLException { 
        // JDBC parameter indices are 1-based, so array slot i-1 binds to marker i.
        for (int i = 1;i <=  this.parameters.length; i++) {
            ps.setObject(i, this.parameters[i-1]);
        }
	}
	
	public String getSource() {
		return this.source.toString();
	}
	
	/**
	 * Returns the internal array itself, so changes made by callers affect both binding and
	 * toString.
	 */
	public final Object[] getParameters() {
		return this.parameters;
	}
	
	public String getTerminator() {
		return this.terminator;
	}
	
	public void close() {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				// ignore exception
			}
			// Clearing the field makes a repeated close a no-op. A close failure is swallowed so
			// that re-execution can proceed.
			stmt = null;
		}
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * @param exception
	 *            that occurred during the execution of this command or null if
	 *            no exception occurred.
	 */
	public void setException(SqlExecutionException exception) {
		this.exception = exception;
	}

	/**
	 * @return the exception that occurred during the execution of this command
	 *         or null if no exception occurred.
	 */
	public SqlExecutionException getException() {
		return exception;
	}

	public void setStatement(Statement stmt) {
		this.stmt = stmt;
	}

	@SuppressWarnings("unchecked")
	public <S extends Statement> S getStatement() {
		return (S)stmt;
	}

	public void addSqlExecutionListener(ISqlExecutionListener l) {
		listeners.add(l);
	}

	public void removeSqlExecutionListener(ISqlExecutionListener l) {
		listeners.remove(l);
	}

	public void fireSqlExecutionEvent(SqlExecutionEvent e) {
		for (ISqlExecutionListener l : listeners) {
			l.handleEvent(e);
		}
	}


	public void setExecutionTime(long ms) {
		this.executionTime = ms;
	}

	public long getExecutionTime() {
		return executionTime;
	}
	
	/**
	 * Parameters replace the first unquoted '?' one at a time, in array order. For example, "a = ?
	 * and b = ?" with {"O'Hara", 5} becomes "a = 'O''Hara' and b = 5;". Extra parameters throw
	 * IllegalArgumentException, and unused markers stay as '?'.
	 */
	public String toString(ISqlValueParser valueparser) {
		String cmdStr = getSource();
		Object[] params = getParameters();
		if (params != null) {
			for (Object param : params) {
				cmdStr = this.replaceParameter(cmdStr, param, valueparser);
			}
		}
		String term = getTerminator();
		return term != null ? cmdStr + term : cmdStr;
	}
	
	@Override
	public String toString() {
		return this.toString(null);
	}
	
	private String replaceParameter(String sb, Object parameter, ISqlValueParser valueparser) {
		int pos = this.findParameter(sb);
		String value = null;

		if (parameter == null) {
			value = "NULL";
		} else if (parameter instanceof String) {
			// Embedded quotes are doubled. An escaped quote toggles the quote state twice in
			// findParameter, so the scan stays in sync.
			value ="'" + parameter.toString().replace("'", "''") + "'";
		} else if (valueparser != null) {
			value = valueparser.toSqlString(parameter);
		} else {
			value = parameter.toString();
		}
		String leftPart = sb.substring(0, pos);
		String rightPart = sb.substring(pos+1);
		return new StringBuilder(leftPart).append(value).append(rightPart).toString();
	}

	private int findParameter(String sql) {
		// question marks inside string literals are not parameter marks
		boolean quotationOpen = false;
		// Only single quotes are tracked. Markers inside double quotes or comments still count as
		// parameters.
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '\'') {
				quotationOpen = !quotationOpen;
			} else if (sql.charAt(i) == '?' && !quotationOpen) {
				return i;
			}
		}
		throw new IllegalArgumentException("SQL statement has no parameter");
	}
}
