/*
 * Monitor view that shows server-side DBMS_OUTPUT text for user-level statements. Before each such
 * statement it enables or disables DBMS_OUTPUT on the same executor to match the view's toggle.
 * Afterwards, if output is enabled, it reads the buffered lines one GET_LINE call at a time and
 * appends them to the connection's log. Its helper commands are marked HIDDEN, so the level checks
 * in these handlers skip them.
 */
package com.raldaro.toadext.connections.monitor;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.ISqlRunnable;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.ui.util.TextFontChangeListener;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class ToadextDbmsOutputView extends AbstractConnectionMonitor
{
    public static final String ID = "com.raldaro.toadext.views.ToadextDbmsOutputView"; //$NON-NLS-1$
    private static final SqlCommand ENABLE = new SqlCommand("BEGIN DBMS_OUTPUT.ENABLE(100000); END;"); //$NON-NLS-1$
    private static final SqlCommand DISABLE = new SqlCommand("BEGIN DBMS_OUTPUT.DISABLE; END;"); //$NON-NLS-1$
    /**
     * Has two out parameters, the line text and a status; the result is cast to CallableStatement,
     * so the executor must prepare this command as one.
     */
    private static final SqlCommand GET_LINE = new SqlCommand("BEGIN DBMS_OUTPUT.GET_LINE(?,?); END;") //$NON-NLS-1$
    {
        protected void bindParameters(PreparedStatement st) throws SQLException
        {
            CallableStatement cst = (CallableStatement) st;
            cst.registerOutParameter(1, Types.VARCHAR);
            cst.registerOutParameter(2, Types.INTEGER);
        };
    };

    @Override
    protected TextViewer createViewer(Composite parent)
    {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.raldaro.toadext.doc.dbms_output"); //$NON-NLS-1$
        TextViewer theViewer = new TextViewer(parent, SWT.FLAT | SWT.H_SCROLL | SWT.V_SCROLL);
        new TextFontChangeListener(theViewer.getTextWidget());
        theViewer.setInput(new Document());
        return theViewer;
    }

    /**
     * HIDDEN also keeps these helper calls out of the SQL monitor, whose handlers skip hidden
     * commands.
     */
    static
    {
        ENABLE.setLogLevel(ISqlCommand.LogLevel.HIDDEN);
        DISABLE.setLogLevel(ISqlCommand.LogLevel.HIDDEN);
        GET_LINE.setLogLevel(ISqlCommand.LogLevel.HIDDEN);
    }

    @Override
    protected void handleBeforeExecute(SqlExecutionEvent event)
    {
        if (event.getSqlCommand().getLogLevel() == ISqlCommand.LogLevel.USER)
        {
            // Runs on the executor before the user statement, so the server's output setting
            // follows the toggle at that moment; while disabled, the server does not buffer lines
            // that would never be read.
            event.getSqlExecutor().run(new ISqlRunnable()
            {
                @Override
                public void run(ISqlExecutor exec) throws Exception
                {
                    if (isEnabled())
                        exec.execute(ENABLE);
                    else
                        exec.execute(DISABLE);
                }
            });
        }
    }

    @Override
    protected synchronized void handleAfterExecute(SqlExecutionEvent event)
    {
        if (isEnabled() && event.getSqlCommand().getLogLevel() == ISqlCommand.LogLevel.USER)
        {
            IMConnection cn = MConnection.getConnection(event.getSqlExecutor());
            try
            {
                // Starts true, so a null statement on the first call ends the loop at once.
                boolean finished = true;
                do
                {
                    // Each call fetches one line; for example, three buffered lines return status
                    // 0 three times and then a non-zero status, giving four calls and three log
                    // entries.
                    CallableStatement st = (CallableStatement) event.getSqlExecutor().execute(GET_LINE);
                    if (st != null)
                    {
                        // a status of 0 means a line was read
                        finished = st.getInt(2) != 0;
                        if (!finished)
                            appendToLog(cn, st.getString(1));
                    }
                }
                while (!finished);
            }
            catch (Exception e)
            {
                // A failure is printed and ends the drain, while lines already appended stay in
                // the log.
                e.printStackTrace();
            }
        }
    }

    /**
     * Errors are not shown in this view.
     */
    @Override
    protected void handleExecutionException(SqlExecutionEvent event)
    {
    }

    @Override
    protected void handleConnectionChanged(IMConnection cn)
    {
    }

    @Override
    protected String[] getFilterExtensions()
    {
        return new String[] { "*.log", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String[] getFilterNames()
    {
        return new String[] { "Log files", "All files" }; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
