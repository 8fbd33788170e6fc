/*
 * Base view that keeps a text log for each connection, fed by SQL execution events, and shows the
 * log of the active connection. Subclasses turn events into text through appendToLog, which queues
 * entries only while output is enabled. A low-priority thread drains the queue every 100 ms, files
 * each entry in its connection's buffer and appends only the entries for the shown connection to
 * the document on the UI thread. When the active connection changes, showLog replaces the whole
 * document with that connection's stored buffer. createPartControl builds the viewer and starts
 * the draining thread, and dispose stops the thread and removes the listeners.
 */
package com.raldaro.toadext.connections.monitor;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlExecutionService;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.actions.SaveToFileAction;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.services.ActiveConnectionService;
import com.raldaro.toadext.ui.services.IActiveConnectionListener;
import com.raldaro.toadext.ui.util.LayoutFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

abstract class AbstractConnectionMonitor extends ViewPart implements IActiveConnectionListener
{
    private TextViewer viewer;
    private StyledText source;
    private Label title;

    /**
     * Text collected for each connection, kept after a switch so that switching back restores it;
     * a null key can appear when Clear is used with no current connection, since HashMap accepts
     * null keys.
     */
    private final Map<IMConnection, StringBuilder> logs = new HashMap<IMConnection, StringBuilder>();
    /**
     * Output starts disabled, so appendToLog drops all text until the Enable toggle flips this
     * flag.
     */
    private boolean enabled = false;
    /**
     * When true, new text is still appended but the caret is not moved to the end, so the view
     * does not scroll.
     */
    private boolean lock = false;
    private Thread thread;
    private IMConnection currentConnection = null;

    /**
     * Pairs a line of text with its connection so the draining thread can file it in the right
     * buffer.
     */
    private static class LogEntry
    {
        private final String text;
        private final IMConnection cn;

        private LogEntry(IMConnection cn, String text)
        {
            this.cn = cn;
            this.text = text;
        }
    }

    /**
     * Holds at most 100 pending entries; when it is full, put in appendToLog blocks the calling
     * thread until the logging thread drains it.
     */
    private final ArrayBlockingQueue<LogEntry> queue = new ArrayBlockingQueue<LogEntry>(100);

    @Override
    public void init(IViewSite site) throws PartInitException
    {
        super.init(site);
        // Events that arrive before the widgets exist are dropped by appendToLog, because output
        // starts disabled.
        ActiveConnectionService.getDefault().addActiveConnectionListener(this);
        SqlExecutionService.getDefault().addListener(sqlLogger);
        IActionBars actionBars = site.getActionBars();
        // Routes the workbench Copy command to the clipboard action while this view is active.
        actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), new CopySelectionToClipboardAction());
        actionBars.updateActionBars();
    }

    @Override
    public void createPartControl(Composite parent)
    {
        parent.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        Composite titleComp = new Composite(parent, SWT.FLAT);
        titleComp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 1, 1));
        titleComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        title = new Label(titleComp, SWT.FLAT);
        title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // A one-pixel-high empty label that serves as a spacer between the title and the text
        // area.
        Label comp = new Label(parent, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.DEFAULT, 1));

        // Subclasses supply the viewer, and later code uses its text widget and document without
        // null checks, so both must be present.
        viewer = createViewer(parent);

        source = viewer.getTextWidget();
        source.setLayoutData(new GridData(GridData.FILL_BOTH));

        IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
        mgr.add(actionEnable);
        mgr.add(new Separator());
        mgr.add(actionClear);
        // The dialog settings are keyed by the concrete class, so each subclass remembers its own
        // save-to-file choices.
        IDialogSettings settings = ToadextPlugin.getSettings(getClass(), "saveToFile"); //$NON-NLS-1$
        mgr.add(new SaveToFileAction(viewer, settings)
        {
            @Override
            protected String[] getFilterExtensions()
            {
                return AbstractConnectionMonitor.this.getFilterExtensions();
            }

            @Override
            protected String[] getFilterNames()
            {
                return AbstractConnectionMonitor.this.getFilterNames();
            }
        });
        mgr.add(actionLock);
        // Both toggles are unchecked to match enabled and lock, which start false; setChecked on
        // EnableAction also selects the disabled icon.
        actionEnable.setChecked(false);
        actionLock.setChecked(false);

        // The thread starts here rather than in init because flushQueue reaches the viewer and the
        // site's shell, which exist only after this point.
        thread = new LoggingThread();
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        // Shows a connection that was already active when the view opened, without waiting for the
        // next switch.
        IMConnection cn = ActiveConnectionService.getDefault().getConnection();
        if (cn != null)
            connectionChanged(this, cn);
    }

    protected abstract TextViewer createViewer(Composite parent);

    @Override
    public void setFocus()
    {
        source.setFocus();
    }

    private class EnableAction extends ToadextAction
    {
        public EnableAction()
        {
            super("enable", "Enable/disable output", "Enable/disable output", SWT.CHECK); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        @Override
        protected void execute()
        {
            // Only flips the flag; entries already queued are still flushed after output is
            // disabled.
            enabled = !enabled;
        }

        @Override
        public void setChecked(boolean checked)
        {
            // The icon is switched before the checked state is delegated, so it always matches the
            // toggle.
            setImageDescriptor(ToadextUiPlugin.getIcon(checked ? "enable" : "disable", true)); //$NON-NLS-1$ //$NON-NLS-2$
            super.setChecked(checked);
        }
    }

    private final ToadextAction actionEnable = new EnableAction();

    private class LockAction extends ToadextAction
    {
        public LockAction()
        {
            super("lock", "Scroll Lock", "Scroll Lock", SWT.CHECK); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        @Override
        protected void execute()
        {
            lock = !lock;
        }
    }

    private final ToadextAction actionLock = new LockAction();

    protected abstract void handleBeforeExecute(final SqlExecutionEvent event);

    protected abstract void handleAfterExecute(final SqlExecutionEvent event);

    protected abstract void handleExecutionException(final SqlExecutionEvent event);

    private final SqlExecutionAdapter sqlLogger = new SqlExecutionAdapter()
    {
        @Override
        public void beforeExecute(SqlExecutionEvent event)
        {
            handleBeforeExecute(event);
        }

        @Override
        public void afterExecute(SqlExecutionEvent event)
        {
            handleAfterExecute(event);
        }

        @Override
        public void onExecutionException(SqlExecutionEvent event)
        {
            handleExecutionException(event);
        }

        @Override
        public void onLogoff(final SqlExecutionEvent event)
        {
            // After a logoff, the buffer for that connection is replaced by an empty one and the
            // view is redrawn; showLog always shows the current connection, so a logoff on another
            // connection just reloads the same text.
            IMConnection cn = MConnection.getConnection(event.getSqlExecutor());
            if (!cn.isLoggedOn())
            {
                logs.put(cn, new StringBuilder());
                showLog();
            }
        }
    };

    private void showLog()
    {
        // syncExec blocks the caller until the UI thread has rewritten the whole document from the
        // stored buffer.
        source.getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                StringBuilder sb = logs.get(currentConnection);
                // A connection with no buffer, including a null connection, is shown as empty.
                if (sb == null)
                    sb = new StringBuilder();
                handleConnectionChanged(currentConnection);
                viewer.getDocument().set(sb.toString());
                // Puts the caret at the end of the restored text.
                source.setSelection(sb.length());
                title.setText(currentConnection == null ? "" : currentConnection.getDisplayName()); //$NON-NLS-1$
            }
        });
    }

    protected final TextViewer getViewer()
    {
        return viewer;
    }

    protected abstract void handleConnectionChanged(IMConnection cn);

    /**
     * Each entry gets a trailing newline, and null text is logged as the word null through
     * String.valueOf.
     */
    protected final void appendToLog(final IMConnection cn, final String txt)
    {
        if (enabled)
        {
            try
            {
                queue.put(new LogEntry(cn, new StringBuilder(String.valueOf(txt)).append("\n").toString())); //$NON-NLS-1$
            }
            catch (InterruptedException e)
            {
                // just ignore it, as this is not fatal
            }
        }
    }

    private void flushQueue()
    {
        final StringBuilder text = new StringBuilder();
        // Drains everything queued so far; every entry goes into its connection's buffer, and only
        // the entries for the connection shown now are collected for the document.
        while (!queue.isEmpty())
        {
            LogEntry entry = queue.poll();
            StringBuilder sb = logs.get(entry.cn);
            if (sb == null)
            {
                sb = new StringBuilder();
                logs.put(entry.cn, sb);
            }
            sb.append(entry.text);
            // Identity comparison, matching the check in connectionChanged.
            if (entry.cn == currentConnection)
                text.append(entry.text);
        }
        // asyncExec keeps widget access on the UI thread without making the logging thread wait
        // for it.
        if (text.length() > 0)
            getSite().getShell().getDisplay().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    if (source != null)
                    {
                        try
                        {
                            IDocument doc = viewer.getDocument();
                            doc.replace(doc.getLength(), 0, text.toString());
                        }
                        catch (Exception e)
                        {
                            // failures while appending to the document are ignored
                        }
                        // With scroll lock off, the caret follows the newly appended text.
                        if (!lock)
                            source.setSelection(source.getCharCount());
                    }
                }
            });
    }

    protected final void appendToLog(final IMConnection cn, final SqlCommand sql)
    {
        if (enabled)
        {
            // Checks enabled before formatting, so no text is built while output is off; the
            // command is formatted with the parser from the connection's user executor.
            appendToLog(cn, sql.toString(cn.getUserSqlExecutor().getSqlValueParser()));
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    private final class LoggingThread extends Thread
    {
        public LoggingThread()
        {
            super("Connection Monitor [" + ToadextSqlMonitorView.class.getSimpleName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run()
        {
            try
            {
                // Polls every 100 ms; an interrupt from dispose ends the loop through the
                // InterruptedException thrown by sleep.
                while (true)
                {
                    sleep(100);
                    flushQueue();
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private class ClearAction extends ToadextAction
    {
        ClearAction()
        {
            super("clearlog", "Clear console", "Clear console"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        protected void execute()
        {
            // Clears the stored buffer as well as the document, so switching away and back does
            // not bring back the cleared text.
            viewer.getDocument().set(""); //$NON-NLS-1$
            logs.put(currentConnection, new StringBuilder());
        }
    }

    private final ToadextAction actionClear = new ClearAction();

    @Override
    public void dispose()
    {
        // Waits at most 5 seconds for the logging thread to end before the rest of the teardown.
        if (thread != null)
        {
            thread.interrupt();
            try
            {
                thread.join(5000);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (currentConnection != null)
        {
            // Detaches the title listener from the connection shown now.
            currentConnection.removeListener(connectionListener);
        }
        SqlExecutionService.getDefault().removeListener(sqlLogger);
        ActiveConnectionService.getDefault().removeActiveConnectionListener(this);
        super.dispose();
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        // Lets clipboard actions read the viewer's selection through a ViewerSelection wrapper.
        if (adapter == IClipboardSelection.class)
            return new ViewerSelection(getViewer());
        else
            return super.getAdapter(adapter);
    }

    protected abstract String[] getFilterExtensions();

    protected abstract String[] getFilterNames();

    /**
     * Creates a buffer only if none exists, so earlier text for a connection is kept, and then
     * listens for changes to the connection's name and schema.
     */
    private void hookConnection(IMConnection cn)
    {
        StringBuilder sb = logs.get(cn);
        if (sb == null)
            logs.put(cn, new StringBuilder());
        cn.addListener(connectionListener);
    }

    @Override
    public final void connectionChanged(IWorkbenchPart part, IMConnection cn)
    {
        // Repeat notifications for the same connection object are ignored; a null connection gets
        // no listener, and showLog then shows an empty log with a blank title.
        if (currentConnection != cn)
        {
            currentConnection = cn;
            if (cn != null)
                hookConnection(cn);
            showLog();
        }
    }

    private final ModelAdapter<IMConnection> connectionListener = new ModelAdapter<IMConnection>()
    {
        @Override
        protected void modelChanged(IMConnection m, ModelProperty property)
        {
            // The title always shows the current connection's display name, so only schema and
            // name changes trigger a refresh.
            if (property == MConnection.IConnectionProperties.SCHEMA
                    || property == MConnection.IConnectionProperties.NAME)
            {
                if (currentConnection == null)
                    title.setText(""); //$NON-NLS-1$
                else
                    title.setText(currentConnection.getDisplayName());
            }
        }
    };

}
