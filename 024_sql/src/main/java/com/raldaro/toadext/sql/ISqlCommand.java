package com.raldaro.toadext.sql;

import com.raldaro.toadext.sql.adapter.ISqlValueParser;

import java.sql.Statement;

/**
 * A single SQL statement plus its run state. Executors close and replace the statement on each
 * run, and record the exception and timing on the command so listeners and callers can read them
 * afterwards.
 */
public interface ISqlCommand {

	/**
	 * SqlCommand defaults to INTERNAL. The executor shown here never reads this value.
	 */
	public static enum LogLevel {
		HIDDEN,INTERNAL,USER
	}

	/**
	 * @param <S>
	 * @return the statement used to run the command or null.
	 */
	public <S extends Statement> S getStatement();
	
	/**
	 * @return the {@link LogLevel} used to log the execution of this command.
	 */
	public LogLevel getLogLevel();

	/**
	 * @return execution took in ms
	 */
	public long getExecutionTime();
	
	/**
	 * @return the exception that occurred during execution of this command.
	 */
	public SqlExecutionException getException();

	/**
	 * @param statement
	 *            {@link Statement} executed/run by this command.
	 */
	public void setStatement(Statement statement);

	/**
	 * @return the SQL statement of the command including all parameter markers.
	 * 
	 * @see #getParameters()
	 */
	public String getSource();

	/**
	 * Set the recorded execution time is ms.
	 * @param ms
	 */
	public void setExecutionTime(long ms);
		
	/**
	 * @return an array of parameters or an empty array.
	 */
	public Object[] getParameters();

	/**
	 * Release all resources held by this {@link ISqlCommand}. 
	 * Referenced {@link Statement} or {@link ResultSet} are closed as well.
	 */
	public void close();
	
	/**
	 * @param parser used to convert parameter values to SQL.
	 * @return SQL statement including parameters.
	 */
	public String toString(ISqlValueParser parser);

	/**
	 * set exception that occurred during the execution of this command.
	 * 
	 * @param exception
	 */
	public void setException(SqlExecutionException exception);

	/**
	 * @return the command terminator or null.
	 */
	public String getTerminator();
	
	/**
	 * Add listener to this command.
	 * @param l
	 */
	public void addSqlExecutionListener(ISqlExecutionListener l);

	/**
	 * Remove listener from this command.
	 * @param l
	 */
	public void removeSqlExecutionListener(ISqlExecutionListener l);

	/**
	 * Fire event to listeners.
	 * 
	 * @param e
	 *            the SqlExecutionEvent.
	 */
	public void fireSqlExecutionEvent(SqlExecutionEvent e);

}
