/*
 * Runs SQL and PL/SQL typed into a source viewer against a database connection, and shows results
 * in a tab folder of result set, explain plan and profiler views below the text. The viewer's
 * parser supplies the statement regions. getSelectedStatements maps the text selection to those
 * regions, getCommand turns each region into a SqlCommand, and each action builds a SqlScript from
 * them. Plain execution runs on a SqlExecutionThread kept in the thread field, while explain and
 * profile run as Eclipse Jobs whose family is the editor. hasActiveJob checks both, so
 * refreshToolbar can switch buttons, cursor and title icon; key, mouse and modify listeners on the
 * text call refreshToolbar again. Background work reaches the widgets only through
 * Display.syncExec or asyncExec.
 */
package com.raldaro.toadext.editors.sql;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.editors.AbstractSqlEditor;
import com.raldaro.toadext.editors.inputs.IConnectionEditorInput;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.project.util.PlSqlFileType;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutionListener;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.actions.SaveToFileAction;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.ControlSelection;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.controls.RowLimitControl;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.io.File;
import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

/**
 * A SQL editor for quick execution of SQLs.
 */
public class SqlEditor extends AbstractSqlEditor
{

    /**
     * The actions are created once per editor and placed on the toolbar in addToolBarActions.
     * Delegate also reaches these fields directly to run them from key bindings.
     */
    private final ToadextAction actionCommit = new CommitAction();
    private final ToadextAction actionRollback = new RollbackAction();
    private final ToadextAction actionExecute = new ExecuteAction();
    private final ToadextAction actionCancel = new CancelAction();
    private final ToadextAction actionImportScript = new ImportScriptAction();
    private final ToadextAction actionConnectionMenu = new ConnectionMenu();
    private final ToadextAction actionExplain = new ExplainAction();
    private final ToadextAction actionProfile = new ProfileAction();
    /**
     * Light grey painted behind every line of the statement at the caret by
     * handleCursorPositionChanged. It is released in dispose.
     */
    private final Color commandBackgroundColor = new Color(PlatformUI.getWorkbench().getDisplay(), 247, 247, 247);
    /**
     * Built from the "currentLineColor" preference in configureSourceViewerDecorationSupport and
     * painted over the caret line.
     */
    private Color currentLineBackgroundColor;
    private ResultsetViewer rsViewer;
    private ExplainPlanViewer explainViewer;
    private ProfilerResultViewer profilerViewer;
    private ToolBarManager tbm;
    /**
     * Set when ExecuteAction starts a script and cleared by the listener's resetActions. While it
     * is true, a second execute request returns without doing anything.
     */
    private boolean hasActiveJob = false;
    /**
     * Non-null only while an ExecuteAction script runs. CancelAction cancels it directly, and
     * hasActiveJob counts it as running work.
     */
    private SqlExecutionThread thread;
    /**
     * Set in createSourceViewer. Its parser supplies the statement regions that selection, shading
     * and execution all rely on.
     */
    private PlSqlSourceViewer viewer;
    private RowLimitControl rowLimitControl;
    private CTabFolder tabFolder;
    private Label label;

    /**
     * Runs the selected statements on the connection's user executor in a low-priority
     * SqlExecutionThread and reports progress through one ExecutionListener per command.
     */
    private class ExecuteAction extends ToadextAction
    {

        ExecuteAction()
        {
            super("run", "Execute SQL statement", "Execute SQL statement");
        }

        @Override
        protected void execute() throws Exception
        {
            // A false result from logon ends the action before any state changes.
            if (!logon(getConnection()))
            {
                return;
            }
            StyledText textWidget = getSourceViewer().getTextWidget();
            List<Region> selection = getSelectedStatements();
            // Both checks come before hasActiveJob is set, so an empty selection or a run already
            // in progress leaves the editor untouched.
            if (hasActiveJob || selection.isEmpty())
            {
                return;
            }
            hasActiveJob = true;
            // Switches to the Result tab (index 0) and clears any plan left by an earlier
            // ExplainAction.
            tabFolder.setSelection(0);
            explainViewer.setInput(null);

            SqlScript script = new SqlScript();
            // Each region's listener gets its starting line plus first and last flags. For three
            // regions the flags are (true,false), (false,false) and (false,true); a single region
            // gets (true,true), so it both starts and ends the run.
            for (int j = 0; j < selection.size(); j++)
            {
                Region current = selection.get(j);
                // Get the current selected command
                SqlCommand command = getCommand(current);
                command.setLogLevel(ISqlCommand.LogLevel.USER);
                // this listener allows to show the current command to execute
                command.addSqlExecutionListener(new ExecutionListener(textWidget.getLineAtOffset(current.getOffset()),
                    j == 0, j == selection.size() - 1));
                // build the sql script
                script.append(command);
            }

            // Only a single-statement script is given rsViewer. With two or more statements the
            // thread receives null instead of the viewer.
            ResultsetViewer viewer = script.size() == 1 ? rsViewer : null;
            // Instantiate helper class to execute sql
            thread = new SqlExecutionThread(getConnection().getUserSqlExecutor(), script, viewer);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * Listener for one command of an ExecuteAction script. It scrolls the editor to the
         * command, times the fetch and writes results to the status line. The first command
         * refreshes the toolbar, and the last command resets the running state.
         */
        private class ExecutionListener extends SqlExecutionAdapter
        {
            private final StyledText st;
            private final boolean firstCommand;
            private final boolean lastCommand;
            private final int line;
            /**
             * Set in afterExecute and read in afterFetch, so the fetch time covers only the
             * interval between those two callbacks.
             */
            private long fetchStart;

            ExecutionListener(int line, boolean firstCommand, boolean lastCommand)
            {
                this.st = getSourceViewer().getTextWidget();
                this.line = line;
                this.firstCommand = firstCommand;
                this.lastCommand = lastCommand;
            }

            @Override
            public void onExecutionException(SqlExecutionEvent event)
            {
                // An exception in any command clears the running state, not only one in the last
                // command, so the toolbar becomes usable again.
                resetActions();
            }

            @Override
            public void beforeExecute(SqlExecutionEvent event)
            {
                // The callbacks arrive on the execution thread, and SWT widgets may only be
                // touched on the display thread, so the work is done through syncExec.
                st.getDisplay().syncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only the first command switches the toolbar into its running state, so
                        // the refresh happens once per script.
                        if (firstCommand)
                        {
                            refreshToolbar();
                        }
                        // Scrolls so the command's first line is visible. The line number was
                        // worked out when the script was built, not from the current text.
                        getSourceViewer().revealRange(st.getOffsetAtLine(line), 1);
                    }
                });
            }

            @Override
            public void afterFetch(SqlExecutionEvent event)
            {
                // State resets after the last command's fetch, or after any fetch once the thread
                // reports that it was cancelled.
                if (lastCommand || thread.hasCanceled())
                {
                    resetActions();
                    final ISqlCommand cmd = event.getSqlCommand();
                    if (cmd.getStatement() != null)
                    {
                        // will not be null only
                        // for query exec
                        final long fetchEnd = System.currentTimeMillis();
                        // For example, fetchStart 1000 and fetchEnd 1250 give 250. With an
                        // execution time of 15 and 42 table items, the message reads "42 row(s)
                        // selected (15/250 msecs)".
                        final long fetchTime = fetchEnd - fetchStart;
                        st.getDisplay().syncExec(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The count is the number of items in the result table, not a
                                // count taken from the database.
                                int count = rsViewer.getControl().getItemCount();
                                showStatusMessage(count + " row(s) selected (" + cmd.getExecutionTime() + '/'
                                    + fetchTime + " msecs)");
                            }
                        });
                    }
                }
            }

            /**
             * Clears thread and hasActiveJob before refreshing, so hasActiveJob() finds no
             * execution and the buttons are enabled again. The UI refresh is skipped if the text
             * widget is already disposed, for example when the editor was closed during a run.
             */
            private void resetActions()
            {
                thread = null;
                hasActiveJob = false;
                if (!st.isDisposed())
                {
                    st.getDisplay().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshToolbar();
                        }
                    });
                }
            }

            @Override
            protected void afterExecute(SqlExecutionEvent event)
            {
                // If the update count cannot be read, the SQLException is dropped, and neither
                // fetchStart nor the status line is updated.
                try
                {
                    String completionMessage = getCompletionMessage(event.getSqlCommand());
                    fetchStart = System.currentTimeMillis(); // Init fetch start
                                                             // before
                                                             // status line to
                                                             // offset approximate
                                                             // drawing
                    showStatusMessage(completionMessage);
                }
                catch (SQLException ignore)
                {
                }
            }

            /**
             * Builds the status text from the JDBC update count and the statement's first keyword,
             * with "#" standing for the execution time. For example, count 3 and source "  INSERT
             * INTO t ..." with time 12 gives "3 row(s) inserted (12 msecs)".
             */
            private String getCompletionMessage(ISqlCommand command) throws SQLException
            {
                String message;
                int updateCount = command.getStatement().getUpdateCount();
                if (updateCount == -1)
                {
                    // means it is a select statement
                    message = "# msecs";
                }
                else
                {
                    // Leading whitespace is stripped and the text is lowercased with Locale.US, so
                    // keyword checks ignore case and do not depend on the default locale. Any
                    // other statement, such as DDL, falls through to a message with only the time.
                    String text = Str.ltrim(command.getSource(), " \t\n\r").toLowerCase(Locale.US);
                    if (text.startsWith("insert"))
                    {
                        message = updateCount + " row(s) inserted (# msecs)";
                    }
                    else if (text.startsWith("update"))
                    {
                        message = updateCount + " row(s) updated (# msecs)";
                    }
                    else if (text.startsWith("delete"))
                    {
                        message = updateCount + " row(s) deleted (# msecs)";
                    }
                    else
                    {
                        message = "# msecs";
                    }
                }

                return message.replace("#", Long.toString(command.getExecutionTime()));
            }
        }
    }

    /**
     * Cancels whatever hasActiveJob reports. A running ExecuteAction thread is cancelled directly;
     * otherwise every job in this editor's family, that is the explain and profile jobs, is
     * cancelled through the job manager.
     */
    private class CancelAction extends ToadextAction
    {
        CancelAction()
        {
            super("cancel", "Cancel query", "Cancel query");
        }

        @Override
        protected void execute()
        {
            if (!hasActiveJob())
            {
                return;
            }

            // The wait cursor and the disabled text widget last only for the cancel call itself.
            // Afterwards both are restored and focus returns to the text.
            StyledText textWidget = getSourceViewer().getTextWidget();
            textWidget.setCursor(textWidget.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
            textWidget.setEnabled(false);

            if (thread == null)
            {
                Job.getJobManager().cancel(SqlEditor.this);
            }
            else
            {
                thread.cancel();
            }

            textWidget.setCursor(null);
            textWidget.setEnabled(true);
            textWidget.setFocus();
        }
    }

    /**
     * Sends COMMIT through the user executor, the same one that ExecuteAction and ProfileAction
     * run on. The status message appears after SqlRunnable.run returns.
     */
    private class CommitAction extends ToadextAction
    {
        CommitAction()
        {
            super("commit", "Commit", "Commit transaction");
        }

        @Override
        protected void execute()
        {
            IMConnection connection = getConnection();
            SqlCommand command = new SqlCommand("COMMIT");
            SqlRunnable.run(connection.getUserSqlExecutor(), command);
            showStatusMessage("commit");
        }
    }

    /**
     * Mirror of CommitAction that sends ROLLBACK through the user executor.
     */
    private class RollbackAction extends ToadextAction
    {
        RollbackAction()
        {
            super("rollback", "Rollback", "Rollback transaction");
        }

        @Override
        protected void execute()
        {
            IMConnection connection = getConnection();
            SqlCommand command = new SqlCommand("ROLLBACK");
            SqlRunnable.run(connection.getUserSqlExecutor(), command);
            showStatusMessage("rollback");
        }
    }

    /**
     * File inputs show the "sql" icon and any other input shows "worksheet". refreshToolbar calls
     * this whenever no work is running.
     */
    private void resetTitleImage()
    {
        if (this.getEditorInput() instanceof IFileEditorInput)
        {
            setTitleImage(IconFactory.getImage("sql"));
        }
        else
        {
            setTitleImage(IconFactory.getImage("worksheet"));
        }

    }

    /**
     * Turns off the platform's cursor line highlight and creates a colour from the preference, so
     * handleCursorPositionChanged can paint the caret line itself on top of the statement shading.
     * The colour is released in dispose.
     */
    @Override
    protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support)
    {
        super.configureSourceViewerDecorationSupport(support);

        // Don't show current line highlight
        support.setCursorLinePainterPreferenceKeys(null, null);

        // But add our own
        RGB rgb = PreferenceConverter.getColor(getPreferenceStore(), "currentLineColor");
        currentLineBackgroundColor = new Color(PlatformUI.getWorkbench().getDisplay(), rgb);
    }

    /**
     * For any input other than a file, the save request is silently ignored.
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        // Only allow save of files
        if (this.getEditorInput() instanceof IFileEditorInput)
        {
            super.doSave(monitor);
        }
    }

    @Override
    public void doSaveAs()
    {
        // Only allow save of files
        if (this.getEditorInput() instanceof IFileEditorInput)
        {
            super.doSaveAs();
        }
    }

    /**
     * Releases both colours and the result viewer before the superclass tears down the rest of the
     * editor.
     */
    @Override
    public void dispose()
    {
        commandBackgroundColor.dispose();
        currentLineBackgroundColor.dispose();
        rsViewer.dispose();
        super.dispose();
    }

    /**
     * Non-file inputs always report clean, so closing them never asks the user to save.
     */
    @Override
    public boolean isDirty()
    {
        // Only allow save of files
        if (this.getEditorInput() instanceof IFileEditorInput)
        {
            return super.isDirty();
        }

        // otherwise, never dirty
        else
        {
            return false;
        }
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        // Save as is never allowed
        return false;
    }

    /**
     * Builds the whole editor UI: a toolbar strip on top, then a vertical sash with the source
     * viewer above and the tab folder below. The order matters: createToolbar creates tbm, label
     * and rowLimitControl, createTabFolder creates rsViewer and explainViewer, and refreshToolbar
     * needs all of them plus viewer.
     */
    @Override
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
    {
        parent.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        parent.setBackground(LayoutFactory.getColor(25));

        Composite toolbarArea = new Composite(parent, SWT.FLAT);
        toolbarArea.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0, 0, 1));
        toolbarArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        toolbarArea.setBackground(LayoutFactory.getColor(18));
        createToolbar(toolbarArea);

        // Create form ...
        SashForm sf = new SashForm(parent, SWT.VERTICAL);
        sf.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Create viewer ...
        viewer = new PlSqlSourceViewer(sf, ruler, null, false, styles)
        {
            @Override
            public void doOperation(int operation)
            {
                if (operation == ITextOperationTarget.SELECT_ALL && rsViewerHasFocus())
                {
                    rsViewer.getControl().selectAll();
                }
                else
                {
                    super.doOperation(operation);
                }
            }

            // Only the table and its direct children are checked; deeper descendants are not.
            private boolean rsViewerHasFocus()
            {
                if (rsViewer.getControl().isFocusControl())
                {
                    return true;
                }

                for (Control ctl : rsViewer.getControl().getChildren())
                {
                    if (ctl.isFocusControl())
                    {
                        return true;
                    }
                }
                return false;
            }
        };
        viewer.setConnection(getConnection());
        getSourceViewerDecorationSupport(viewer);

        createTabFolder(sf);

        addToolBarActions();
        refreshToolbar();
        resetTitleImage();

        // Activate contexts
        new ContextActivator(getSite(), viewer.getTextWidget(), "com.raldaro.toadext.SqlEditorContext");
        new ContextActivator(getSite(), viewer.getTextWidget(), "com.raldaro.toadext.PlSqlEditingContext");

        // Configure syntax checking
        configureSyntaxCheck(viewer);

        return viewer;
    }

    /**
     * Tab indices are fixed by creation order: 0 is Result, 1 is Explain Plan and 2 is Profiler
     * result. ExecuteAction, ExplainAction and ProfileAction select tabs by these numbers.
     */
    private void createTabFolder(Composite sf)
    {
        tabFolder = new CTabFolder(sf, SWT.BOTTOM | SWT.FLAT);
        createResultTab(tabFolder);
        createExplainTab(tabFolder);
        createProfilerTab(tabFolder);
        tabFolder.setSelection(0);
    }

    private void createResultTab(CTabFolder tabFolder)
    {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        rsViewer = new ResultsetViewer(tabFolder);
        // Needs rowLimitControl, which createToolbar builds before createTabFolder runs.
        setCurrentRowLimit();
        Table table = rsViewer.getControl();
        item.setText("Result");
        item.setControl(table);
    }

    private void createExplainTab(CTabFolder tabFolder)
    {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        explainViewer = new ExplainPlanViewer(tabFolder);
        item.setText("Explain Plan");
        item.setControl(explainViewer.getControl());
    }

    private void createProfilerTab(CTabFolder tabFolder)
    {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        profilerViewer = new ProfilerResultViewer(tabFolder);
        item.setText("Profiler result");
        item.setControl(profilerViewer.getControl());
    }

    /**
     * Fills the toolbar built in createToolbar. Import script is offered only for an
     * IConnectionEditorInput, and Cancel starts out disabled until refreshToolbar recomputes the
     * states.
     */
    private void addToolBarActions()
    {
        tbm.add(actionExecute);
        tbm.add(actionExplain);
        tbm.add(actionProfile);
        tbm.add(actionCancel);
        tbm.add(new Separator());
        tbm.add(actionCommit);
        tbm.add(actionRollback);
        tbm.add(new Separator());
        // The save dialog keeps its remembered file and folder under the "saveToFile" settings
        // section for this class.
        IDialogSettings settings = ToadextPlugin.getSettings(getClass(), "saveToFile");
        tbm.add(new SaveToFileAction(viewer, settings)
        {
            @Override
            protected String[] getFilterExtensions()
            {
                return new String[] { "*.sql", "*.*" };
            }

            @Override
            protected String[] getFilterNames()
            {
                return new String[] { "SQL scripts", "All files" };
            }
        });
        if (getEditorInput() instanceof IConnectionEditorInput)
        {
            tbm.add(actionImportScript);
        }
        tbm.add(new Separator());
        tbm.add(actionConnectionMenu);
        tbm.update(true);
        actionCancel.setEnabled(false);
    }

    /**
     * Wraps the first selected statement in EXPLAIN PLAN with a unique STATEMENT_ID, runs it as a
     * background job between a savepoint and a rollback to that savepoint, and then points the
     * explain viewer at that id.
     */
    private class ExplainAction extends ToadextAction
    {
        ExplainAction()
        {
            super("explain", "Show Explain Plan", "Show Explain Plan for current statement");
        }

        /**
         * Adds a PLAN_TABLE check to every enable request, so refreshToolbar cannot enable explain
         * for a connection where that table is not found.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            IMConnection connection = getConnection();
            // need plan_table to execute command
            enabled = enabled && connection != null
                && connection.findModel(new OraUtil.OraName("PLAN_TABLE"), true, IMTable.class) != null;
            super.setEnabled(enabled);
        }

        @Override
        protected void execute() throws Exception
        {
            tabFolder.setSelection(1);
            List<Region> stmts = getSelectedStatements();
            // Only the first region is used; refreshToolbar enables this action only when exactly
            // one statement is selected.
            SqlCommand sql = getCommand(stmts.get(0));
            // The id is "toadext_" followed by the current milliseconds, for example
            // "toadext_123456" for 123456. The same string serves as the savepoint name and as the
            // viewer's input.
            final String stmtId = "toadext_" + System.currentTimeMillis();
            String script = "EXPLAIN PLAN SET STATEMENT_ID='" + stmtId + "' INTO PLAN_TABLE FOR\n" + sql.getSource();
            SqlScript sqlScript = new SqlScript();
            sqlScript.append(script);
            // Runs on the connection's getSqlExecutor, not on the user executor that ExecuteAction
            // uses.
            final ISqlExecutor executor = getConnection().getSqlExecutor();

            StatementExecutionJob job = new StatementExecutionJob(executor, sqlScript);
            // running is notified as the job starts, so the savepoint is set before the EXPLAIN
            // statement. In done, the viewer receives the id inside syncExec before the rollback
            // to the savepoint runs.
            job.addJobChangeListener(new JobChangeAdapter()
            {
                @Override
                public void running(IJobChangeEvent event)
                {
                    Display.getDefault().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshToolbar();
                        }
                    });
                    SqlCommand command = new SqlCommand("SAVEPOINT " + stmtId);
                    SqlRunnable.run(executor, command);
                }

                @Override
                public void done(IJobChangeEvent event)
                {
                    Display.getDefault().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshToolbar();
                            explainViewer.setInput(stmtId);
                            explainViewer.getControl().setFocus();
                        }
                    });
                    SqlCommand command = new SqlCommand("ROLLBACK TO SAVEPOINT " + stmtId);
                    SqlRunnable.run(executor, command);
                }
            });
            job.schedule();
        }
    }

    /**
     * Replaces the whole editor text with the contents of a chosen file, decoded in the editor's
     * encoding. The last file name and folder are stored in dialog settings for the next open.
     */
    private class ImportScriptAction extends ToadextAction
    {
        ImportScriptAction()
        {
            super("openlog", "Import script", "Import script from file");
        }

        @Override
        protected void execute() throws Exception
        {
            IDialogSettings settings = ToadextPlugin.getSettings(getClass());
            FileDialog fd = new FileDialog(ToadextUiPlugin.getShell(), SWT.OPEN);
            fd.setFilterExtensions(new String[] { "*.sql", "*.*" });
            fd.setFilterNames(new String[] { "Sql files", "All files" });
            fd.setFileName(settings.get("filename"));
            fd.setFilterPath(settings.get("pathname"));
            String fileName = fd.open();
            if (fileName != null)
            {
                File f = new File(fileName);
                FileInputStream in = new FileInputStream(f);
                // The buffer is sized from the file length up front. The loop keeps reading
                // because one read may return fewer bytes than requested, and it stops early at
                // end of stream.
                byte buf[] = new byte[(int) f.length()];
                for (int offset = 0; offset < buf.length;)
                {
                    int bytesRead = in.read(buf, offset, buf.length - offset);
                    if (bytesRead < 0) break;
                    offset += bytesRead;
                }
                in.close();
                SqlEditor.this.getSourceViewer().getTextWidget().setText(new String(buf, getEncoding()));
                settings.put("filename", fileName);
                settings.put("pathname", fd.getFilterPath());
            }
        }

        /**
         * Uses the editor's explicit encoding, which createActions sets for the SQL file type, and
         * falls back to the default encoding when none is set.
         */
        private String getEncoding()
        {
            String encoding = fEncodingSupport.getEncoding();
            if (encoding == null)
            {
                encoding = fEncodingSupport.getDefaultEncoding();
            }
            return encoding;
        }
    }

    /**
     * Recomputes every action state, the cursor, the title icon and the connection label from the
     * connection, the selection and the running work. Example: connected but not logged on, two
     * statements selected, no job: Execute is enabled with the "connect-run" icon, while Explain,
     * Profile, Commit and Rollback are disabled.
     */
    @Override
    protected void refreshToolbar()
    {
        IMConnection connection = getConnection();

        boolean isLoggedIn = connection != null && connection.isLoggedOn();
        boolean isConnected = connection != null;
        int stmtCount = getSelectedStatements().size();
        StyledText textWidget = viewer.getTextWidget();
        boolean hasJob = hasActiveJob();

        if (hasJob)
        {
            // The application-starting cursor and the "executing" icon show while any thread or
            // job from this editor runs.
            textWidget.setCursor(textWidget.getDisplay().getSystemCursor(SWT.CURSOR_APPSTARTING));
            setTitleImage(IconFactory.getImage("executing"));
        }
        else
        {
            textWidget.setCursor(null);
            resetTitleImage();
        }
        actionExecute.setEnabled(!hasJob && isConnected && stmtCount > 0);
        actionExplain.setEnabled(!hasJob && isLoggedIn && stmtCount == 1);
        actionProfile.setEnabled(!hasJob && isLoggedIn && stmtCount > 0);
        actionCancel.setEnabled(hasJob);
        actionCommit.setEnabled(!hasJob && isLoggedIn);
        actionRollback.setEnabled(!hasJob && isLoggedIn);
        actionConnectionMenu.setEnabled(!hasJob);
        if (actionImportScript != null)
        {
            actionImportScript.setEnabled(!hasJob);
        }
        actionExecute.setImageDescriptor(ImageDescriptor.createFromImage(IconFactory
            .getImage(connection == null || connection.isLoggedOn() ? "run" : "connect-run")));
        // Produces, for example, " Connection: <display name> (connected)", or " Connection: <not
        // connected>" when there is no connection.
        String caption = " Connection: ";
        caption += connection == null ? "<not connected>" : connection.getDisplayName()
            + (connection.isLoggedOn() ? " (connected)" : " (not connected)");
        label.setText(caption);
    }

    /**
     * Counts jobs whose belongsTo accepts this editor, which are the StatementExecutionJobs,
     * together with the ExecuteAction thread.
     */
    private boolean hasActiveJob()
    {
        return Job.getJobManager().find(this).length > 0 || thread != null;
    }

    /**
     * Ties a context activation to a control's focus. It activates on focus gain and deactivates
     * on focus loss or disposal, holding at most one activation at a time.
     */
    private static class ContextActivator implements FocusListener, DisposeListener
    {
        private final String contextID;
        private final IContextService service;
        private IContextActivation activation = null;

        ContextActivator(IServiceLocator locator, Control control, String contextID)
        {
            this.contextID = contextID;
            this.service = locator.getService(IContextService.class);
            control.addFocusListener(this);
            control.addDisposeListener(this);
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            if (this.activation != null)
            {
                this.service.deactivateContext(this.activation);
                this.activation = null;
            }
        }

        @Override
        public void focusGained(FocusEvent e)
        {
            // If the locator provides no context service, nothing is activated.
            if (this.activation == null && this.service != null)
            {
                this.activation = this.service.activateContext(this.contextID);
            }
        }

        @Override
        public void widgetDisposed(DisposeEvent e)
        {
            e.widget.removeDisposeListener(this);
            if (this.activation != null)
            {
                this.service.deactivateContext(this.activation);
                this.activation = null;
            }
        }
    }

    /**
     * Runs the selected statements between DBMS_PROFILER start and stop calls as a background job,
     * then shows the resulting run in the profiler tab.
     */
    private class ProfileAction extends ToadextAction
    {
        ProfileAction()
        {
            super("profile", "Execute SQL statement with profiler", "Execute SQL statement with profiler");
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // Enabling requires the three profiler tables and the DBMS_PROFILER package to be
            // found on the connection, on top of what refreshToolbar asks for.
            super.setEnabled(enabled && hasProfiler());
        }

        private boolean hasProfiler()
        {
            IMConnection connection = getConnection();
            return connection != null
                && connection.findModel(new OraUtil.OraName("PLSQL_PROFILER_RUNS"), true, IMTable.class) != null
                && connection.findModel(new OraUtil.OraName("PLSQL_PROFILER_UNITS"), true, IMTable.class) != null
                && connection.findModel(new OraUtil.OraName("PLSQL_PROFILER_DATA"), true, IMTable.class) != null
                && connection.findModel(new OraUtil.OraName("DBMS_PROFILER"), true, IMPackage.class) != null;
        }

        @Override
        protected void execute() throws Exception
        {
            tabFolder.setSelection(2);
            SqlScript script = getSqlScriptForExecution();
            final ISqlExecutor executor = getConnection().getUserSqlExecutor();
            StatementExecutionJob job = new StatementExecutionJob(executor, script);
            job.addJobChangeListener(new JobChangeAdapter()
            {
                // Written in running from the start_profiler out parameter and read in done. It
                // stays 0 if that call never reaches afterExecute.
                private int runId;

                @Override
                public void running(IJobChangeEvent event)
                {
                    Display.getDefault().syncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The viewer is reset to run 0 before profiling starts, so it does not
                            // show an older run while this one is in progress.
                            profilerViewer.setInput(new ProfilerResultViewer.Input(0, getConnection()));
                            refreshToolbar();
                        }
                    });
                    // The "?" is the run number out parameter, registered as INTEGER in
                    // bindParameters and read back into runId after execution.
                    SqlCommand command = new SqlCommand("begin dbms_profiler.start_profiler(sysdate,'',?); end;", "",
                        new Object[0])
                    {
                        @Override
                        protected void bindParameters(PreparedStatement pstmt) throws SQLException
                        {
                            ((CallableStatement) pstmt).registerOutParameter(1, Types.INTEGER);
                        }
                    };
                    command.addSqlExecutionListener(new SqlExecutionAdapter()
                    {
                        @Override
                        protected void afterExecute(SqlExecutionEvent event)
                        {
                            CallableStatement statement = (CallableStatement) event.getSqlCommand().getStatement();
                            try
                            {
                                runId = statement.getInt(1);
                            }
                            catch (SQLException e)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    SqlRunnable.run(executor, command);
                }

                @Override
                public void done(IJobChangeEvent event)
                {
                    // The profiler is stopped before the viewer is given runId. The UI update uses
                    // asyncExec, so done returns without waiting for it.
                    SqlCommand command = new SqlCommand("begin dbms_profiler.stop_profiler(); end;", "");
                    SqlRunnable.run(executor, command);
                    Display.getDefault().asyncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshToolbar();
                            profilerViewer.setInput(new ProfilerResultViewer.Input(runId, getConnection()));
                            profilerViewer.getControl().setFocus();
                        }
                    });
                }
            });
            job.schedule();
        }
    }

    @Override
    protected void handleCursorPositionChanged()
    {
        super.handleCursorPositionChanged();
        IPlSqlParser parser = getPlSqlSourceViewer().getParser();
        StyledText textWidget = getSourceViewer().getTextWidget();
        int activeLineNo = textWidget.getLineAtOffset(textWidget.getCaretOffset());
        Region region = parser.findStatementAtOffset(textWidget.getCaretOffset());
        textWidget.setLineBackground(0, textWidget.getLineCount(), textWidget.getBackground());
        if (region != null)
        {
            int start = textWidget.getLineAtOffset(region.getOffset());
            int end;
            try
            {
                // If the end offset is out of range for the widget, the shading runs to the last
                // line instead.
                end = textWidget.getLineAtOffset(region.getOffset() + region.getLength());
            }
            catch (IllegalArgumentException ex)
            {
                end = textWidget.getLineCount() - 1;
            }
            textWidget.setLineBackground(start, end - start + 1, commandBackgroundColor);
        }
        textWidget.setLineBackground(activeLineNo, 1, currentLineBackgroundColor);
        textWidget.redraw();
        showStatusMessage("");
    }

    private IDocument getDocument()
    {
        return getDocumentProvider().getDocument(getEditorInput());
    }

    /**
     * point.x and point.y are the selection's start and end. Every parsed statement that overlaps
     * or touches that range is selected, so a bare caret picks the statement around it, and a
     * caret where one statement ends and the next begins picks both. If exactly one statement
     * matches a real selection, only the selected text is used: selecting 10..20 inside statement
     * 0..50 yields an OTHER region at offset 10 with length 10.
     */
    @SuppressWarnings("unchecked")
    private List<Region> getSelectedStatements(Point point)
    {
        IPlSqlParser parser = viewer.getParser();
        List<SqlStatement> rawCommands = parser.getStatements();
        List<Region> selected = new ArrayList<Region>();
        for (SqlStatement command : rawCommands)
        {
            int from = command.getOffset();
            int to = from + command.getLength();
            if (point.x <= to && point.y >= from) selected.add(command);
        }
        if (selected.size() == 1 && point.x != point.y)
        {
            selected.set(0, new Region(UnitType.OTHER, point.x, point.y - point.x));
        }

        return selected;
    }

    /**
     * Removes carriage returns and trailing newlines, tabs, spaces and semicolons, then restores
     * ";" after a trailing END keyword. "begin null; end;" becomes "begin null; end" and then
     * "begin null; end;", while "select * from append" stays unchanged because the lookbehind
     * rejects a word character before "end".
     */
    private SqlCommand getCommand(Region stmt) throws BadLocationException
    {
        IDocument doc = getDocument();
        String source = doc.get(stmt.getOffset(), stmt.getLength());
        if (source == null) return null;
        source = Str.rtrim(Str.translate(source, "\r", ""), "\n\t ;");

        // handle the case of a BEGIN ... END construct was chosen, but without
        // the ';' at the end of the END.
        if (source.matches("(?is).*(?<![\\w$#])end"))
        {
            source += ";";
        }

        // Determine the execution terminator
        String terminator = ";";

        // If the command ends with /, use that instead of ;
        if (source.endsWith("/") && source.length() > 1)
        {
            source = source.substring(0, source.length() - 1);
            terminator = "/";
        }

        return new SqlCommand(source, terminator);
    }

    /**
     * Builds the connection label, thin separator strips, the toolbar with its ToolBarManager and
     * the row limit control. tbm is created here, so it must run before addToolBarActions. Each
     * change to the row limit is pushed to rsViewer.
     */
    private void createToolbar(Composite parent)
    {
        GridData separatorLayout = new GridData(GridData.FILL_HORIZONTAL);
        separatorLayout.heightHint = 1;

        label = new Label(parent, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        Composite separator = new Composite(parent, SWT.FLAT);
        separator.setLayoutData(separatorLayout);
        separator = new Composite(parent, SWT.FLAT);
        separator.setLayoutData(separatorLayout);
        separator.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        separator = new Composite(parent, SWT.FLAT);
        separator.setLayoutData(separatorLayout);

        Composite rowLimitComposite = new Composite(parent, SWT.FLAT);
        rowLimitComposite.setLayout(LayoutFactory.createGridLayout(2, 0, 0, 0, 0));
        rowLimitComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        ToolBar rowLimitToolsBar = new ToolBar(rowLimitComposite, SWT.HORIZONTAL | SWT.FLAT | SWT.WRAP);

        rowLimitToolsBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        tbm = new ToolBarManager(rowLimitToolsBar);

        rowLimitControl = new RowLimitControl(rowLimitComposite);
        rowLimitControl.addListener(SWT.Modify, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                setCurrentRowLimit();
            }
        });

        separator = new Composite(parent, SWT.FLAT);
        separator.setLayoutData(separatorLayout);

    }

    /**
     * Passes the control's limit to the result viewer, or 0 when the limit is switched off.
     */
    private void setCurrentRowLimit()
    {
        if (rowLimitControl.isLimitActive())
        {
            rsViewer.setRowLimit(rowLimitControl.getRowLimit());
        }
        else
        {
            rsViewer.setRowLimit(0);
        }
    }

    /**
     * Re-applies the input's connection each time the editor gains focus, so an
     * IConnectionEditorInput editor follows the connection that the input currently holds.
     */
    @Override
    public void setFocus()
    {
        super.setFocus();
        IEditorInput input = getEditorInput();
        if (input instanceof IConnectionEditorInput)
        {
            setConnection(((IConnectionEditorInput) input).getConnection());
        }
    }

    /**
     * For clipboard requests, returns the editor text selection when the text has focus. Otherwise
     * it returns the result viewer's selected text as captured at this call, which counts as empty
     * when it is null or "".
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class adapter)
    {
        if (adapter == IClipboardSelection.class)
        {
            StyledText st = getSourceViewer().getTextWidget();
            if (st.isFocusControl()) return new ControlSelection(st);
            final String text = rsViewer.getSelectionText();
            return new IClipboardSelection()
            {
                @Override
                public boolean isEmpty()
                {
                    return text == null || text.length() == 0;
                }

                @Override
                public String toString()
                {
                    return text;
                }
            };
        }
        return super.getAdapter(adapter);
    }

    /**
     * Keeps the explain viewer on the same connection as the editor, so explainViewer must already
     * exist when this is called.
     */
    @Override
    public void setConnection(IMConnection connection)
    {
        super.setConnection(connection);
        explainViewer.setConnection(getConnection());
    }

    /**
     * Refreshes the toolbar on key down, mouse down and modify, so the selection-based enable
     * states follow the caret. It reads viewer, which createSourceViewer sets, and installs a copy
     * handler for the editor site.
     */
    @Override
    protected void createActions()
    {
        super.createActions();
        Listener connectionStateListener = new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                refreshToolbar();
            }
        };

        // This is the encoding that ImportScriptAction's getEncoding reads first.
        fEncodingSupport.setEncoding(PlSqlFileType.SQL.getEncoding());

        StyledText textWidget = viewer.getTextWidget();
        textWidget.addListener(SWT.KeyDown, connectionStateListener);
        textWidget.addListener(SWT.MouseDown, connectionStateListener);
        textWidget.addListener(SWT.Modify, connectionStateListener);

        IActionBars actionBars = getEditorSite().getActionBars();
        actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), new CopySelectionToClipboardAction());
        actionBars.updateActionBars();
    }

    /**
     * Uses syncExec on the default display so execution threads and jobs can call it, and waits
     * until the message is set.
     */
    private void showStatusMessage(final String message)
    {
        Display.getDefault().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                getEditorSite().getActionBars().getStatusLineManager().setMessage(message);
            }
        });
    }

    private List<Region> getSelectedStatements()
    {
        StyledText st = viewer.getTextWidget();
        Point selection = st.getSelection();
        return getSelectedStatements(selection);
    }

    /**
     * Same region-to-command conversion as ExecuteAction, but without per-command listeners or log
     * level. ProfileAction builds its script this way.
     */
    private SqlScript getSqlScriptForExecution() throws BadLocationException
    {
        List<Region> selectedStatements = getSelectedStatements();
        SqlScript script = new SqlScript();
        for (Region current : selectedStatements)
        {
            // Get the current selected command
            SqlCommand command = getCommand(current);
            script.append(command);
        }
        return script;
    }

    /**
     * Dispatches workbench commands by action definition id to the active editor's actions. The
     * cast requires the active editor to be a SqlEditor, and unknown ids are ignored.
     */
    public static class Delegate extends ActionDelegate implements IWorkbenchWindowActionDelegate
    {
        private IWorkbenchWindow window;

        @Override
        public void run(IAction action)
        {
            SqlEditor editor = (SqlEditor) window.getActivePage().getActiveEditor();
            String id = action.getActionDefinitionId();
            if ("toadext.command.execute".equals(id))
            {
                editor.actionExecute.run();
            }
            else if ("toadext.command.explain".equals(id))
            {
                editor.actionExplain.run();
            }
            else if ("toadext.command.profile".equals(id))
            {
                editor.actionProfile.run();
            }
            else if ("toadext.command.cancel".equals(id))
            {
                editor.actionCancel.run();
            }
            else if ("toadext.command.rollback".equals(id))
            {
                editor.actionRollback.run();
            }
            else if ("toadext.command.commit".equals(id))
            {
                editor.actionCommit.run();
            }
        }

        @Override
        public void init(IWorkbenchWindow window)
        {
            this.window = window;
        }
    }

    /**
     * System job that runs a script and tracks the JDBC statement currently executing so that
     * canceling can abort it. Its family is the owning editor, so hasActiveJob and CancelAction
     * find it.
     */
    private class StatementExecutionJob extends Job
    {
        /**
         * stmt is set once each statement is created and cleared after it executes or fails, so
         * canceling only acts on a statement that is still executing.
         */
        private final ISqlExecutionListener listener = new SqlExecutionAdapter()
        {
            @Override
            protected void afterCreateStatement(SqlExecutionEvent event)
            {
                stmt = event.getSqlCommand().getStatement();
            }

            @Override
            public void onExecutionException(SqlExecutionEvent event)
            {
                stmt = null;
            }

            @Override
            protected void afterExecute(SqlExecutionEvent event)
            {
                stmt = null;
            }
        };
        private Statement stmt;
        private final ISqlExecutor executor;
        private final SqlScript script;

        public StatementExecutionJob(ISqlExecutor executor, SqlScript script)
        {
            super("Profiling SQL statement");
            this.executor = executor;
            this.script = script;
            for (ISqlCommand command : script.getCommands())
            {
                command.addSqlExecutionListener(listener);
            }
            // System jobs are hidden from the normal progress UI.
            setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            // Always reports OK status once SqlRunnable.run returns.
            SqlRunnable.run(executor, script);
            return Status.OK_STATUS;
        }

        @Override
        protected void canceling()
        {
            // The job manager calls this when a cancel is requested. Statement.cancel asks the
            // driver to abort the running statement, and any SQLException from it is dropped.
            if (stmt != null) try
            {
                stmt.cancel();
            }
            catch (SQLException ignore)
            {
            }
        }

        @Override
        public boolean belongsTo(Object family)
        {
            // Matches only this editor instance, so jobs from other SqlEditor instances are
            // neither counted nor cancelled.
            if (SqlEditor.this == family)
            {
                return true;
            }
            return false;
        }
    }
}
