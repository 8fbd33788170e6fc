package com.raldaro.toadext.project.pages;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.services.IConnectionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public class ToadextProjectPropertyPage extends PropertyPage {

	public static final QualifiedName PROJECT_SPECIFIC = new QualifiedName(ToadextProjectPlugin.PLUGIN_ID, "projectSpecific");
	public static final QualifiedName SYNTAX_CHECK = new QualifiedName(ToadextProjectPlugin.PLUGIN_ID, "syntaxCheck");
	public static final QualifiedName COMPARE_CHECK = new QualifiedName(ToadextProjectPlugin.PLUGIN_ID, "compareCheck");

	private static final String PROPERTY_FILE = ".toadext";
	private static final String NO_CONNECTION = "<none>";

	private Combo connectionCombo;
	private Button projectSpecificButton;
	private Button syntaxCheckButton;
	private Button compareCheckButton;
	private List<IMConnection> connections;

	public static File getPropertyFile(IPath projectLocation) {
		return projectLocation.append(PROPERTY_FILE).toFile();
	}

	public static Properties getProperties(IPath projectLocation) {
		Properties properties = new Properties();
		File file = getPropertyFile(projectLocation);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				ToadextProjectPlugin.log(IStatus.WARNING, "Cannot read " + file, e);
			}
		}
		return properties;
	}

	public static void storeProperty(Properties properties, File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			ToadextProjectPlugin.log(IStatus.ERROR, "Cannot write " + file, e);
		}
	}

	private IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}

	@Override
	protected Control createContents(Composite parent) {
		final IProject project = getProject();
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText("Default connection:");
		connectionCombo = new Combo(composite, SWT.READ_ONLY);
		connectionCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		connectionCombo.add(NO_CONNECTION);
		connectionCombo.select(0);
		IConnectionService connectionService = PlatformUI.getWorkbench().getService(IConnectionService.class);
		connections = connectionService.getConnections();
		String defaultName = getProperties(project.getLocation()).getProperty("displayName");
		for (IMConnection connection : connections) {
			connectionCombo.add(connection.getDisplayName());
			if (connection.getDisplayName().equals(defaultName)) {
				connectionCombo.select(connectionCombo.getItemCount() - 1);
			}
		}

		Group group = new Group(composite, SWT.NONE);
		group.setText("Checks");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		projectSpecificButton = new Button(group, SWT.CHECK);
		projectSpecificButton.setText("Enable project specific settings");
		syntaxCheckButton = new Button(group, SWT.CHECK);
		syntaxCheckButton.setText("Check syntax");
		compareCheckButton = new Button(group, SWT.CHECK);
		compareCheckButton.setText("Compare with database");
		projectSpecificButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		});

		try {
			projectSpecificButton.setSelection(Boolean.valueOf(project.getPersistentProperty(PROJECT_SPECIFIC)));
			syntaxCheckButton.setSelection(ProjectHelper.isSyntaxCheckEnabled(project));
			compareCheckButton.setSelection(ProjectHelper.isCompareCheckEnabled(project));
		} catch (CoreException e) {
			ToadextProjectPlugin.log(IStatus.WARNING, "Cannot read project settings", e);
		}
		updateEnablement();
		return composite;
	}

	private void updateEnablement() {
		syntaxCheckButton.setEnabled(projectSpecificButton.getSelection());
		compareCheckButton.setEnabled(projectSpecificButton.getSelection());
	}

	@Override
	protected void performDefaults() {
		projectSpecificButton.setSelection(false);
		syntaxCheckButton.setSelection(ProjectHelper.isGlobalQP5Set());
		compareCheckButton.setSelection(ProjectHelper.isGlobalQP5Set());
		updateEnablement();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		IProject project = getProject();
		File file = getPropertyFile(project.getLocation());
		int index = connectionCombo.getSelectionIndex();
		if (index > 0) {
			storeProperty(connections.get(index - 1).getProperties(), file);
		} else if (file.exists()) {
			file.delete();
		}
		try {
			project.setPersistentProperty(PROJECT_SPECIFIC, String.valueOf(projectSpecificButton.getSelection()));
			project.setPersistentProperty(SYNTAX_CHECK, String.valueOf(syntaxCheckButton.getSelection()));
			project.setPersistentProperty(COMPARE_CHECK, String.valueOf(compareCheckButton.getSelection()));
			project.touch(null);
		} catch (CoreException e) {
			ToadextProjectPlugin.log(IStatus.ERROR, "Cannot store project settings", e);
			return false;
		}
		return true;
	}
}
