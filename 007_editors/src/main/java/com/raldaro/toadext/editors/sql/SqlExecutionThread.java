/*
 * Runs the commands of a SQL script one after another on a background thread and, when a results
 * viewer is given, hands each command's result set to that viewer on the UI thread. The cmd field
 * holds the command in progress and is shared by the loop, cancel() and the viewer's stop
 * listener. A command with no result set is closed at once and its AFTER_FETCH event fired. A
 * command that returns rows stays open until the viewer's fetch thread stops. A failed command or
 * a cancel ends the script.
 */
package com.raldaro.toadext.editors.sql;

import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutionListener;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.util.IThreadListener;
import com.raldaro.toadext.util.ThreadAdapter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class SqlExecutionThread extends Thread
{
    private final ResultsetViewer viewer;
    private final SqlScript script;
    private final ISqlExecutor executor;
    private ISqlCommand cmd;
    private boolean canceled = false;

    public SqlExecutionThread(ISqlExecutor executor, SqlScript script, ResultsetViewer viewer)
    {
        this.viewer = viewer;
        this.script = script;
        this.executor = executor;

        setName("SQL Execution");

        // Clears the viewer with an empty input so results from an earlier run are not shown while
        // this one starts.
        if (viewer != null)
            viewer.setInput(new ResultsetViewer.Input(null, null));
    }

    @Override
    public void run()
    {
        for (ISqlCommand command : script.getCommands())
        {
            cmd = command;

            // Stops the whole script at the first command that SqlRunnable.run reports as failed,
            // so later commands are not run.
            if (!SqlRunnable.run(executor, cmd))
                return;

            if (viewer != null && !canceled)
            {
                // syncExec blocks this thread until the UI work is done, so cmd still refers to
                // the current command inside the action.
                viewer.getControl().getDisplay().syncExec(new ToadextAction()
                {
                    @Override
                    public void execute() throws Exception
                    {
                        Statement statement = cmd.getStatement();
                        ResultSet resultSet = null;

                        // An SQLException from getResultSet is swallowed and leaves resultSet
                        // null, so the finally block then treats the command as having no rows.
                        try
                        {
                            resultSet = statement.getResultSet();
                        }
                        catch (SQLException e)
                        {
                        }
                        finally
                        {
                            if (resultSet == null)
                            {
                                cmd.close();
                                fireAfterFetch(cmd);
                            }
                            else
                            {
                                viewer.setThreadListener(threadListener);
                                viewer.setInput(new ResultsetViewer.Input(executor, resultSet));
                            }
                        }
                    }

                });
            }
            else
            {
                // Without a viewer, or after a cancel, the event is fired before the command is
                // closed.
                fireAfterFetch(cmd);
                command.close();
            }

            if (canceled)
                break;
        }
    }

    private void fireAfterFetch(ISqlCommand command)
    {
        command.fireSqlExecutionEvent(new SqlExecutionEvent(executor, ISqlExecutionListener.SqlExecutionEventType.AFTER_FETCH, command));
    }

    public void cancel()
    {
        // There is nothing to cancel before the first command has created its statement.
        if (cmd == null || cmd.getStatement() == null)
            return;

        try
        {
            cmd.getStatement().cancel();

            if (viewer != null)
                viewer.cancelQuery();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // This is set even when Statement.cancel throws, so the loop still stops after the current
        // command.
        canceled = true;
    }

    /**
     * Fires AFTER_FETCH for the command once the viewer's fetch thread stops, then detaches itself
     * from the viewer.
     */
    private final IThreadListener threadListener = new ThreadAdapter()
    {
        @Override
        public void onStop(Thread thread)
        {
            fireAfterFetch(cmd);
            viewer.setThreadListener(null);
        }
    };

    public boolean hasCanceled()
    {
        return canceled;
    }
}
