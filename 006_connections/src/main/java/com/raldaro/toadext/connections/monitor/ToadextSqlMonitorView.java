/*
 * Monitor view that logs each non-hidden SQL command after it runs, followed by its execution
 * time, and logs error messages as comment blocks, all in a read-only PL/SQL viewer. The view also
 * acts as the site's selection provider: it forwards selection changes from that viewer to its own
 * listeners but returns an empty selection when queried directly.
 */
package com.raldaro.toadext.connections.monitor;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.util.ListenerList;
import com.raldaro.toadext.util.Str;

import java.text.MessageFormat;

import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ToadextSqlMonitorView extends AbstractConnectionMonitor implements ISelectionProvider
{
    public static final String ID = "com.raldaro.toadext.views.ToadextSqlMonitorView"; //$NON-NLS-1$

    /**
     * The pattern {0,number,0.00} keeps two decimals; for example, a time of 1234 divided by 1000
     * gives 1.234, which prints as 1.23.
     */
    private static final MessageFormat EXECUTION_TIME_FORMAT = new MessageFormat("/* execution time: {0,number,0.00} sec. */\n"); //$NON-NLS-1$
    private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException
    {
        super.init(site, memento);
        // Registering here makes the workbench see the events sent by fireSelectionEvent as this
        // view's selection.
        site.setSelectionProvider(this);
    }

    @Override
    protected TextViewer createViewer(Composite parent)
    {
        // Read-only, so the log can be selected and copied but not edited.
        PlSqlSourceViewer rc = new PlSqlSourceViewer(parent, false, false, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL, null);
        rc.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.raldaro.toadext.doc.sql_monitor"); //$NON-NLS-1$
        // Passes the viewer's selection changes on to this view's own listeners.
        rc.addSelectionChangedListener(new ISelectionChangedListener()
        {

            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                fireSelectionEvent(event.getSelection());
            }
        });
        return rc;
    }

    @Override
    protected void handleExecutionException(SqlExecutionEvent event)
    {
        if (event.getSqlCommand().getLogLevel() != ISqlCommand.LogLevel.HIDDEN)
            appendToLog(MConnection.getConnection(event.getSqlExecutor()), new StringBuilder("/*!\n") //$NON-NLS-1$
                    .append(Str.rtrim(event.getSqlCommand().getException().getMessage(), '\n')).append("\n*/\n").toString()); //$NON-NLS-1$
    }

    @Override
    protected void handleBeforeExecute(SqlExecutionEvent event)
    {
    }

    @Override
    protected synchronized void handleAfterExecute(SqlExecutionEvent event)
    {
        final ISqlCommand sqlCommand = event.getSqlCommand();
        if (sqlCommand.getLogLevel() != ISqlCommand.LogLevel.HIDDEN)
        {
            final IMConnection cn = MConnection.getConnection(event.getSqlExecutor());
            // Divided by 1000.0 to match the sec. label of the format.
            double execTime = sqlCommand.getExecutionTime() / 1000.0;
            // The command and its timing are two separate entries; because the format already ends
            // in a newline and appendToLog adds another, each timing line is followed by a blank
            // line.
            appendToLog(cn, event.getSqlCommand().toString());
            appendToLog(cn, EXECUTION_TIME_FORMAT.format(new Object[] { new Double(execTime) }));
        }
    }

    /**
     * The cast holds because createViewer always returns a PlSqlSourceViewer; the viewer is given
     * the connection now being shown.
     */
    @Override
    protected void handleConnectionChanged(IMConnection cn)
    {
        ((PlSqlSourceViewer) getViewer()).setConnection(cn);
    }

    @Override
    protected String[] getFilterExtensions()
    {
        return new String[] { "*.sql", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String[] getFilterNames()
    {
        return new String[] { "SQL scripts", "All files" }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
        selectionListeners.add(listener);
    }

    @Override
    public ISelection getSelection()
    {
        // Always returns empty; real selections reach listeners only through change events.
        return StructuredSelection.EMPTY;
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
        selectionListeners.remove(listener);
    }

    /**
     * Ignored, so the view's selection cannot be set from outside.
     */
    @Override
    public void setSelection(ISelection selection)
    {
    }

    private void fireSelectionEvent(ISelection selection)
    {
        // The event's source is this view rather than the inner viewer, so listeners see the
        // selection as coming from the view part.
        SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener listener : selectionListeners)
            listener.selectionChanged(event);
    }

}
