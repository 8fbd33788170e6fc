package com.raldaro.toadext.sql;

import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * This class is used to execute SQL statements.
 * 
 */
public interface ISqlExecutor {

	/**
	 * Execute an {@link ISqlCommand}.
	 * @param <T> the type of the statement used to run the command.
	 * @param cmd {@link ISqlCommand} to execute.
	 * @return statement or null if no statement was executed.
	 * @throws SqlExecutionException
	 */
	public <T extends Statement> T execute(ISqlCommand cmd) throws SqlExecutionException;
	
	/**
	 * Execute all {@link ISqlCommand}s of a script.
	 * @param script
	 * @throws SqlExecutionException
	 */
	public void execute(ISqlScript script) throws SqlExecutionException;
	
	/**
	 * Executes the given command and returns its ResultSet.
	 * Use {@link #getObject(ResultSet, int, int)} to get the fetched object.
	 * 
	 * @param cmd
	 * @return ResultSet or null.
	 * @throws SqlExecutionException
	 */
	public ResultSet fetch(ISqlCommand cmd) throws SqlExecutionException;

	/**
	 * Add a {@link ISqlExecutionListener} to receive SQL execution events related to this executor.
	 * @param listener
	 */
	public void addListener(ISqlExecutionListener listener);
	
	/**
	 * Remove a {@link ISqlExecutionListener}.
	 * @param listener
	 */
	public void removeListener(ISqlExecutionListener listener);

	/**
	 * Logon sequence. Creates a new connection using the username and password specified. 
	 * Listeners will receive an {@link ISqlExecutionListener.SqlExecutionEventType#ON_LOGON} event.
	 * @param user
	 * @param password
	 * @param properties 
	 * @throws SqlExecutionException
	 */
	public void logon(String user, String password, Properties properties) throws SqlExecutionException;
	
	/**
	 * Checks if we currently have a connection to the target database. 
	 * 
	 * @return true, if we are logged on.
	 */
	public boolean isLoggedOn();
	
	/**
	 * Logout sequence.
	 */
	public void logoff();
	
	/**
	 * Drop the current connection (if any) and try to create a new connection using the 
	 * parameters from the last {@link #logon(String, String, Properties)} call.
	 *
	 * @throws SqlExecutionException
	 */
	public void reconnect() throws SqlExecutionException;

	/**
	 * @return the database version.
	 */
	public double getVersion();

	/**
	 * Run the {@link ISqlRunnable} using the registered {@link ISqlRunnableRunner}.
	 * 
	 * @param runnable
	 * @return the result of the {@link ISqlRunnableRunner}.
	 */
	public boolean run(ISqlRunnable runnable);
	
	/**
	 * Register an {@link ISqlRunnableRunner}. The runner will be
	 * used to execute SqlRunnable. If no {@link ISqlRunnableRunner} is registered
	 * the default runner is used.
	 * 
	 * @param runner
	 * @see #run(ISqlRunnable)
	 */
	public void setRunner(ISqlRunnableRunner runner);
	
	/**
	 * @return a new dataset.
	 */
	public IDataset newDataset();

	/**
	 * @return the parser used to convert values to SQL.
	 */
	ISqlValueParser getSqlValueParser();
	
	/**
	 * @return the JDBC connection used.
	 */
	public Connection getConnection();
	
	/**
	 * Reads the value of a column of the current row.
	 */
	public Object getObject(ResultSet rs, int columnIndex, int columnType) throws SQLException, IOException;
	
}
