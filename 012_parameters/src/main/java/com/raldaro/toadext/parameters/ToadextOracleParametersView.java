/*
 * Shows Oracle database information for the connection the view follows, in six tabs: init
 * parameters, component versions, database settings, and NLS parameters at database, instance and
 * session level. createPartControl builds a title label and a bottom tab folder, and every tab
 * reuses one container whose StackLayout shows a blank label, a privilege note or the result
 * table. setConnection is the central path: when the connection changes it test-runs each tab's
 * query to decide which tabs can work, then fetches the selected tab's data and picks the control
 * to show. Connection events handled in init call setConnection or refresh, and each setConnection
 * run ends by telling selection listeners that the connection is the view's selection.
 */
package com.raldaro.toadext.parameters;

import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.services.ActiveConnectionService;
import com.raldaro.toadext.ui.services.ConnectionServiceAdapter;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.DatasetViewer;
import com.raldaro.toadext.util.ListenerList;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ToadextOracleParametersView extends ViewPart implements ISelectionProvider
{
    /**
     * One tab's title, query and per-column alignment. The enabled flag is written by
     * setConnection's probe, and because TAB_DEFINITIONS is static the flag is shared by every
     * instance of the view.
     */
    private static class Tab
    {
        final String title;
        final String query;
        final int[] alignment;
        boolean enabled;

        Tab(String title, String query, int[] alignment)
        {
            this.title = title;
            this.query = query;
            this.alignment = alignment;
            enabled = true;
        }
    }

    /**
     * DECODE turns Oracle flags into YES/NO: for session modifiability IMMEDIATE gives YES, FALSE
     * and DEFERRED give NO, and any other value falls to the default YES. Names starting with
     * 'nls' are left out of this tab.
     */
    private static final String PARAMETERS = "SELECT NAME \"Parameter\",VALUE \"Value\",\n"
            + "       DECODE(ISDEFAULT,'TRUE','YES','FALSE','NO') \"Default\",DESCRIPTION \"Description\",\n"
            + "       DECODE(ISSES_MODIFIABLE,'IMMEDIATE','YES','FALSE','NO','DEFERRED','NO','YES') \"Sess. mod.\",\n"
            + "       DECODE(ISSYS_MODIFIABLE,'IMMEDIATE','YES','FALSE','NO','DEFERRED','DEFERRED') \"Sys. mod.\"\n"
            + "  FROM V$PARAMETER WHERE NAME NOT LIKE 'nls%' ORDER BY 1";

    private static final String VERSION_INFO = "SELECT PRODUCT \"Product\",VERSION \"Version\",STATUS \"Status\" FROM PRODUCT_COMPONENT_VERSION ORDER BY 1";

    private static final String NLS_DATABASE = "SELECT PARAMETER \"Parameter\", VALUE \"Value\" FROM NLS_DATABASE_PARAMETERS";

    private static final String NLS_INSTANCE = "SELECT PARAMETER \"Parameter\", VALUE \"Value\" FROM NLS_INSTANCE_PARAMETERS";

    private static final String NLS_SESSION = "SELECT PARAMETER \"Parameter\", VALUE \"Value\" FROM NLS_SESSION_PARAMETERS";

    /**
     * Turns V_$DATABASE columns into name/value rows; POS keeps the row order, and
     * INITCAP(TRANSLATE) makes labels readable, so 'LOG_MODE' is shown as 'Log Mode'. getCommand
     * replaces the {0} marker before the query is run.
     */
    private static final String SETTINGS = "SELECT INITCAP(TRANSLATE(NAME,'_',' ')) \"Setting\", VALUE \"Value\" FROM (\n"
            + "  SELECT 1 POS, 'NAME' NAME, NAME VALUE FROM V_$DATABASE\n"
            + "   UNION SELECT 2, 'CREATED', TO_CHAR(CREATED) FROM V_$DATABASE\n"
            + "   UNION SELECT 3, 'RESETLOGS_TIME', TO_CHAR(RESETLOGS_TIME) FROM V_$DATABASE\n"
            + "   UNION SELECT 4, 'PRIOR_RESETLOGS_CHANGE', TO_CHAR(PRIOR_RESETLOGS_CHANGE#) FROM V_$DATABASE\n"
            + "   UNION SELECT 5, 'PRIOR_RESETLOGS_TIME', TO_CHAR(PRIOR_RESETLOGS_TIME) FROM V_$DATABASE\n"
            + "   UNION SELECT 6, 'LOG_MODE', LOG_MODE FROM V_$DATABASE\n"
            + "   UNION SELECT 7, 'CHECKPOINT_CHANGE', TO_CHAR(CHECKPOINT_CHANGE#) FROM V_$DATABASE\n"
            + "   UNION SELECT 8, 'ARCHIVE_CHANGE', TO_CHAR(ARCHIVE_CHANGE#) FROM V_$DATABASE\n"
            + "   UNION SELECT 9, 'OPEN_RESETLOGS', OPEN_RESETLOGS FROM V_$DATABASE\n"
            + "   UNION SELECT 10, 'VERSION_TIME', TO_CHAR(VERSION_TIME) FROM V_$DATABASE\n"
            + "   UNION SELECT 11, 'OPEN_MODE', OPEN_MODE FROM V_$DATABASE\n"
            + "{0}" // SETTINGS_V9
            + ") ORDER BY POS";

    /**
     * Extra rows, numbered 12 to 20, that getCommand puts in place of {0} when the server version
     * is 9.0 or higher.
     */
    private static final String SETTINGS_V9 = "   UNION SELECT 12, 'PROTECTION_MODE', PROTECTION_MODE FROM V_$DATABASE\n"
            + "   UNION SELECT 13, 'PROTECTION_LEVEL', PROTECTION_LEVEL FROM V_$DATABASE\n"
            + "   UNION SELECT 14, 'REMOTE_ARCHIVE', REMOTE_ARCHIVE FROM V_$DATABASE\n"
            + "   UNION SELECT 15, 'DATABASE_ROLE', DATABASE_ROLE FROM V_$DATABASE\n"
            + "   UNION SELECT 16, 'ARCHIVELOG_CHANGE', TO_CHAR(ARCHIVELOG_CHANGE#) FROM V_$DATABASE\n"
            + "   UNION SELECT 17, 'SWITCHOVER_STATUS', SWITCHOVER_STATUS FROM V_$DATABASE\n"
            + "   UNION SELECT 18, 'DATAGUARD_BROKER', DATAGUARD_BROKER FROM V_$DATABASE\n"
            + "   UNION SELECT 19, 'GUARD_STATUS', GUARD_STATUS FROM V_$DATABASE\n"
            + "   UNION SELECT 20, 'FORCE_LOGGING', FORCE_LOGGING FROM V_$DATABASE\n";

    /**
     * Array order is the tab order and the folder index, and getCommand treats index 2 as
     * Settings. Each alignment array needs one entry per result column, for example six for the
     * six Parameters columns.
     */
    private static final Tab[] TAB_DEFINITIONS = new Tab[] {
        new Tab("Parameters", PARAMETERS,
                new int[] { SWT.LEFT, SWT.LEFT, SWT.CENTER, SWT.LEFT, SWT.CENTER, SWT.CENTER }),
        new Tab("Version Info", VERSION_INFO, new int[] { SWT.LEFT, SWT.CENTER, SWT.LEFT }),
        new Tab("Settings", SETTINGS, new int[] { SWT.LEFT, SWT.LEFT }),
        new Tab("NLS [Database]", NLS_DATABASE, new int[] { SWT.LEFT, SWT.LEFT }),
        new Tab("NLS [Instance]", NLS_INSTANCE, new int[] { SWT.LEFT, SWT.LEFT }),
        new Tab("NLS [Session]", NLS_SESSION, new int[] { SWT.LEFT, SWT.LEFT }) };

    private Label info;
    private Label title;
    private final StackLayout layout = new StackLayout();
    private DatasetViewer viewer;
    private CTabFolder folder;
    private IMConnection cn;
    private Label empty;
    private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();

    @Override
    public void createPartControl(Composite parent)
    {
        // Ties the shell to the view's help context so the help system can find its page.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent.getShell(), "com.raldaro.toadext.doc.oracle_parameters");
        parent.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        Composite topComp = new Composite(parent, SWT.FLAT);
        topComp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 1, 1));
        topComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        title = new Label(topComp, SWT.FLAT);
        title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // A one-pixel-high spacer between the title bar and the tab folder.
        new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.DEFAULT, 1));
        folder = new CTabFolder(parent, SWT.FLAT | SWT.BOTTOM);
        folder.setLayoutData(new GridData(GridData.FILL_BOTH));

        for (Tab tab : TAB_DEFINITIONS)
        {
            CTabItem item = new CTabItem(folder, SWT.NONE);
            item.setText(" " + tab.title + " ");
        }
        // A single container is shared by all tabs; the selection listener moves it onto whichever
        // tab is picked, so only one table ever exists.
        final Composite container = new Composite(folder, SWT.FLAT);
        container.setLayout(layout);
        folder.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ((CTabItem)e.item).setControl(container);
                    // Calling setConnection with the current connection reloads data for the newly
                    // picked tab; the per-tab probe is skipped because the connection has not
                    // changed.
                    ToadextOracleParametersView.this.setConnection(ToadextOracleParametersView.this.cn);
                    ToadextOracleParametersView.this.viewer.getControl().setFocus();
                }
            });
        folder.setSelection(0);
        folder.getItem(0).setControl(container);
        // Stays disabled until setConnection receives a logged-on connection.
        folder.setEnabled(false);
        empty = new Label(container, SWT.FLAT);
        info = new Label(container, SWT.FLAT);
        info.setText(" \n Connection must have SELECT privilege to:\n" + "  - V_$PARAMETER\n"
                + "  - PRODUCT_COMPONENT_VERSION\n" + "  - V_$DATABASE");
        // The privilege note is the first control shown; setConnection replaces it once a
        // connection arrives.
        layout.topControl = info;
        viewer = new DatasetViewer(container, SWT.FULL_SELECTION);
        viewer.getTable().setHeaderVisible(true);
        parent.layout();
        // Loads whatever connection is active when the view opens.
        setConnection(ActiveConnectionService.getDefault().getConnection());
    }

    @Override
    public void init(IViewSite site) throws PartInitException
    {
        super.init(site);
        // Makes this view the site's selection provider, so the connection it shows becomes the
        // part's selection.
        site.setSelectionProvider(this);
        new ConnectionServiceAdapter(this)
        {
            @Override
            protected void handleLogon(IMConnection c)
            {
                // Logon or logoff of the shown connection reloads the view; after a logoff,
                // setConnection treats the connection as absent and shows the blank label.
                if (ToadextOracleParametersView.this.getConnection() == c)
                    ToadextOracleParametersView.this.refresh();
            }

            @Override
            protected void handleLogoff(IMConnection c)
            {
                if (ToadextOracleParametersView.this.getConnection() == c)
                    ToadextOracleParametersView.this.refresh();
            }

            @Override
            protected void handleActivateConnection(IMConnection c)
            {
                // Activating another connection switches the view to it, which runs the per-tab
                // probe again.
                if (ToadextOracleParametersView.this.getConnection() != c)
                    ToadextOracleParametersView.this.setConnection(c);
            }

            @Override
            protected void handlePropertyChanged(IMConnection c, ModelProperty property)
            {
                // Only a name change of the shown connection triggers a reload, which updates the
                // title text.
                if (ToadextOracleParametersView.this.getConnection() == c
                        && property == MConnection.IConnectionProperties.NAME)
                    ToadextOracleParametersView.this.refresh();
            }
        };
    }

    @Override
    public void setFocus()
    {
        viewer.getControl().setFocus();
    }

    private void packColumns()
    {
        Table table = viewer.getTable();
        table.setRedraw(false);

        // Column 0 is left as it is, and column i takes alignment i-1. For Version Info, column 2
        // gets CENTER. Packed widths are capped at 270, so a column that packs to 400 ends at 270.
        for (int i = 1; i < table.getColumnCount(); i++)
        {
            table.getColumn(i).pack();
            table.getColumn(i).setMoveable(true);
            table.getColumn(i).setWidth(Math.min(table.getColumn(i).getWidth(), 270));
            table.getColumn(i).setAlignment(TAB_DEFINITIONS[folder.getSelectionIndex()].alignment[i - 1]);
        }
        table.setRedraw(true);
    }

    public void setConnection(IMConnection c)
    {
        // A connection that is not logged on is handled as no connection at all.
        if (c != null && !c.isLoggedOn())
            c = null;

        // Runs only when a different, usable connection arrives. Each tab's query is fetched once
        // and its result set closed; a query that fails with SqlExecutionException disables its
        // tab, and an SQLException leaves the flag unchanged.
        if (cn != c && c != null)
            for (int i = 0; i < TAB_DEFINITIONS.length; i++)
            {
                SqlCommand cmd = getCommand(c, i);

                try
                {
                    ResultSet rs = c.getSqlExecutor().fetch(cmd);
                    TAB_DEFINITIONS[i].enabled = true;

                    if (rs != null)
                        rs.close();
                }
                catch (SqlExecutionException ex)
                {
                    TAB_DEFINITIONS[i].enabled = false;
                }
                catch (SQLException e)
                {
                }
            }
        IDataset dataset = null;
        SqlCommand cmd = null;

        if (c != null && c.isLoggedOn())
        {
            int selectedTab = folder.getSelectionIndex();

            // For a disabled tab cmd stays null, so the privilege note is shown instead of running
            // the query.
            if (TAB_DEFINITIONS[selectedTab].enabled)
            {
                cmd = getCommand(c, selectedTab);
                dataset = SqlRunnable.fetch(c.getSqlExecutor(), cmd);
            }
        }

        // Chooses the visible control: blank label when there is no connection, privilege note
        // when the tab is disabled or its query failed, otherwise the filled table.
        if (c == null)
            layout.topControl = empty;
        else if (cmd == null || cmd.getException() != null)
            layout.topControl = info;
        else
        {
            viewer.setInput(dataset);
            packColumns();
            Table table = viewer.getTable();
            // Selects the first row when nothing is selected, so a non-empty table always opens
            // with a highlighted row.
            if (table.getSelectionCount() == 0 && table.getItemCount() > 0)
                table.setSelection(0);
            layout.topControl = table;
            table.setFocus();
        }
        if (c == null)
            title.setText("");
        else
            title.setText(c.getDisplayName());

        // cn is updated only after the probe, so the comparison that gates the probe sees the
        // previous connection.
        cn = c;
        folder.setEnabled(c != null && c.isLoggedOn());
        info.getParent().layout();
        fireSelectionChanged();
    }

    private SqlCommand getCommand(IMConnection c, int selectedTab)
    {
        // Index 2 is the Settings tab. A server below 9.0 gets the 11 base rows with {0} removed;
        // 9.0 or higher also gets the 9 SETTINGS_V9 rows, 20 in all.
        if (selectedTab == 2)
        {
            boolean olderVersion = c.getSqlExecutor().getVersion() < 9.0;

            return new SqlCommand(SETTINGS.replace("{0}", olderVersion ? "" : SETTINGS_V9));
        }
        else
            return new SqlCommand(TAB_DEFINITIONS[selectedTab].query);
    }

    public IMConnection getConnection()
    {
        return cn;
    }

    public void refresh()
    {
        // Reruns the full load for the current connection; a logged-off connection becomes null
        // here.
        setConnection(cn);
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
        listeners.add(listener);
    }

    public ISelection getSelection()
    {
        // Listeners see the connection object itself, or an empty selection when there is none.
        return cn == null ? StructuredSelection.EMPTY : new StructuredSelection(cn);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
        listeners.remove(listener);
    }

    public void setSelection(ISelection selection)
    {
        // The selection follows only from setConnection, so outside callers cannot set it.
        throw new UnsupportedOperationException();
    }

    private void fireSelectionChanged()
    {
        SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());

        // Every registered listener gets the same event, built from the selection at the moment of
        // the call.
        for (ISelectionChangedListener listener : listeners)
            listener.selectionChanged(event);
    }
}
