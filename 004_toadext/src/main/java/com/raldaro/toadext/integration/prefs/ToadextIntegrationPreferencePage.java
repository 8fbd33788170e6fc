/*
 * Preference page where the user picks which installed application to work with and whether its
 * connections are loaded as aliases. The version combo is filled from ApplicationRegistry. Picking
 * an entry writes that application's install path into a disabled text editor; that editor and a
 * checkbox hold all the stored state. A shared listener compares both editors with a baseline and
 * sets changedState. On OK the editors are stored, and if changedState is set, connections are
 * synchronized through ToadConnectionLoader once any logged-on ones are confirmed.
 */
package com.raldaro.toadext.integration.prefs;

import com.raldaro.toadext.ToadExtOracleWin32Plugin;
import com.raldaro.toadext.integration.ApplicationRegistry;
import com.raldaro.toadext.integration.IApplication;
import com.raldaro.toadext.integration.toad.ToadConnectionLoader;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.services.IConnectionService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ToadextIntegrationPreferencePage extends PreferencePage implements IWorkbenchPreferencePage,
        ToadextIntegrationPreferences.IConstants {

    /**
     * Both field editors, path first and then checkbox, so loading, defaults and storing each run
     * over them in one loop.
     */
    private final FieldEditor[] editors = new FieldEditor[2];

    private final ApplicationRegistry applications = ApplicationRegistry.getDefault();
    private Label lbUserFilePath;
    private BooleanFieldEditor loadConnEditor;
    private Combo comboToadVersion;
    private StringFieldEditor toadPathEditor;
    /**
     * Baseline values, taken when the page is built and again after each synchronization.
     * oldToadPath stays null until createContents captures it.
     */
    private String oldToadPath;
    private boolean oldLoadConnection;

    private boolean changedState = false;

    /**
     * Ignores events while oldToadPath is null, that is before the baseline is taken, so loading
     * the editors cannot mark the page changed. Example: the baseline is path "A" with the
     * checkbox true. Choosing a version with path "B" sets changedState true, and choosing "A"
     * again sets it back to false.
     */
    private final IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            changedState = oldToadPath != null && (!oldToadPath.equals(toadPathEditor.getStringValue())
                    || oldLoadConnection != loadConnEditor.getBooleanValue());
        }
    };

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = createComposite(parent);

        /* toad version */

        Composite gpToadVersion = createGroup(composite, "TOAD for Oracle Version");
        // createGroup returns the inner composite, so this layout data goes to that composite, not
        // to the group.
        gpToadVersion.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

        /* path */

        Composite composite1 = createComposite(gpToadVersion);
        composite1.setLayout(new GridLayout(2, true));
        Label label = new Label(composite1, SWT.TOP);
        label.setText("Select a Toad for Oracle Version:");
        comboToadVersion = new Combo(composite1, SWT.BORDER | SWT.RIGHT);
        comboToadVersion.setText("Toad version");

        Composite composite2 = createComposite(gpToadVersion);
        label = new Label(composite2, SWT.TOP);
        label.setText("Toad for Oracle version that Toad Extensions for Eclipse will collaborate:");

        Composite composite3 = createComposite(gpToadVersion);
        toadPathEditor = new StringFieldEditor(PREFERENCE_SELECTED_TOAD, "", composite3);
        // Disabled so the path changes only by picking a version in the combo.
        toadPathEditor.setEnabled(false, composite3);
        toadPathEditor.setPropertyChangeListener(propertyChangeListener);
        editors[0] = toadPathEditor;

        /* default paths */

        Composite gpDefaultPaths = createGroup(gpToadVersion, "Default Paths for:");
        gpDefaultPaths.setLayout(new GridLayout(1, true));
        gpDefaultPaths.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        label = new Label(gpDefaultPaths, SWT.LEFT);
        label.setText("TOAD for Oracle Projects and Connections:");
        lbUserFilePath = new Label(gpDefaultPaths, SWT.SHADOW_IN);
        lbUserFilePath.setText("\t\t          \t\t\t\t\t\t");

        loadConnEditor = new BooleanFieldEditor(PREFERENCE_TOAD_INTEGRATE,
                "Load Toad for Oracle Connections as Aliases in Toad Extensions for Eclipse", gpToadVersion);
        loadConnEditor.setPropertyChangeListener(propertyChangeListener);
        editors[1] = loadConnEditor;

        // Finds the application whose version equals the combo text and shows its install path and
        // user file path. If several share a version, the last one wins; if none match, nothing
        // changes.
        comboToadVersion.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                for (IApplication application : applications.getApplications()) {
                    if (comboToadVersion.getText().equals(application.getVersion())) {
                        toadPathEditor.setStringValue(application.getApplicationPath());
                        lbUserFilePath.setText(application.getUserFilePath());
                    }
                }
            }
        });

        // The editors must load from the store before the baseline is read below; init supplied
        // that store.
        for (FieldEditor editor : editors) {
            initEditor(editor);
        }
        oldToadPath = toadPathEditor.getStringValue();
        oldLoadConnection = loadConnEditor.getBooleanValue();

        // Index to select; it stays 0, the first entry, when no application has the stored path.
        int pos = 0;

        List<IApplication> list = applications.getApplications();
        for (int i = 0; i < list.size(); i++) {
            comboToadVersion.add(list.get(i).getVersion());
            // Exact, case-sensitive comparison, unlike ApplicationLoader.getByAppPath, so a path
            // that differs only in case selects nothing here.
            if (list.get(i).getApplicationPath().equals(oldToadPath)) {
                pos = i;
                lbUserFilePath.setText(list.get(i).getUserFilePath());
            }

        }

        // In SWT, selecting from code does not fire the selection listener. The path editor is
        // therefore set back to the stored path explicitly, even when index 0 was only a fallback.
        comboToadVersion.select(pos);
        toadPathEditor.setStringValue(oldToadPath);

        return composite;
    }

    /**
     * Wraps a titled group around a new composite and returns that composite, so callers place
     * their children inside the group.
     */
    private Composite createGroup(Composite parent, String label) {
        Group group = new Group(parent, SWT.SHADOW_IN);
        group.setText(label);
        GridLayout layout = new GridLayout(1, true);
        group.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, true);
        group.setLayoutData(data);

        return new Composite(group, SWT.FLAT);
    }

    private Composite createComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.SHADOW_IN);
        composite.setLayout(new GridLayout(1, false));
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, true);
        composite.setLayoutData(data);
        return composite;
    }

    /**
     * Binds the editor to this page and to the page's store, then loads the current value. init
     * must already have set the store.
     */
    private void initEditor(FieldEditor editor) {
        editor.setPage(this);
        editor.setPreferenceStore(getPreferenceStore());
        editor.load();
    }

    /**
     * The workbench calls this before createContents, giving the page the plugin's store that
     * initEditor uses.
     */
    public void init(IWorkbench workbench) {
        setPreferenceStore(ToadExtOracleWin32Plugin.getDefault().getPreferenceStore());
    }

    @Override
    protected void performDefaults() {
        // Resets both editors to their defaults, then selects the entry whose path equals the
        // default application's path. The registry is read again for each entry. The index stays 0
        // when nothing matches.
        for (FieldEditor editor : editors) {
            editor.loadDefault();
        }
        List<IApplication> list = applications.getApplications();
        int pos = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getApplicationPath().equals(applications.getDefaultApplication().getApplicationPath())) {
                pos = i;
                lbUserFilePath.setText(list.get(i).getUserFilePath());
            }
        }
        comboToadVersion.select(pos);
    }

    @Override
    public boolean performOk() {
        // Stores both values first, then synchronizes only when they differ from the baseline.
        for (FieldEditor editor : editors) {
            editor.store();
        }

        if (changedState) {
            synchronizeConnections();
        }
        return super.performOk();
    }

    private void synchronizeConnections() {
        // Only logged-on connections of Origin.TOAD trigger the prompt; with none, synchronization
        // goes ahead without asking.
        List<IMConnection> sessions = getOpenedConnections();
        if (!sessions.isEmpty()) {
            StringBuilder query = new StringBuilder();
            query.append("The following Toad connections are in use:\n\n");
            for (IMConnection session : sessions) {
                query.append("\t").append(session.getDisplayName()).append("\n");
            }

            query.append("\nDo you wish to close the connections?");
            Shell shell = Display.getDefault().getActiveShell();
            MessageDialog dialog = new MessageDialog(shell, "Confirm", null, query.toString(), MessageDialog.QUESTION,
                    new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
            // Index 1 is No. Nothing is synchronized, and the baseline and changedState are kept,
            // so the next OK asks again.
            if (dialog.open() == 1) {
                return;
            }
        }

        ToadConnectionLoader loader = new ToadConnectionLoader();
        loader.synchronize(PlatformUI.getWorkbench().getService(IConnectionService.class));

        // Takes the current editor values as the new baseline, so later OKs synchronize only on
        // further changes.
        changedState = false;
        oldLoadConnection = loadConnEditor.getBooleanValue();
        oldToadPath = toadPathEditor.getStringValue();

    }

    /**
     * Keeps only the service's Origin.TOAD connections that are currently logged on; the list is
     * empty when none are.
     */
    private List<IMConnection> getOpenedConnections() {
        IConnectionService srv = PlatformUI.getWorkbench().getService(
                IConnectionService.class);
        List<IMConnection> opened = new ArrayList<IMConnection>();
        for (IMConnection connection : srv.getConnections(Origin.TOAD)) {
            if (connection.isLoggedOn()) {
                opened.add(connection);
            }
        }
        return opened;
    }

}
