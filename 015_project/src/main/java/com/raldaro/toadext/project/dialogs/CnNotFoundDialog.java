/*
 * A dialog shown when a project's default connection is not among the connections supplied by
 * IConnectionService. It explains the problem and offers radio choices; when displayName is known
 * it also offers adding the project connection. The connection combo maps display names to
 * connection objects through setData and is enabled only while "Set new default connection" is
 * selected. On OK with that choice, getCn returns the picked connection; otherwise it returns
 * null.
 */
package com.raldaro.toadext.project.dialogs;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.services.IConnectionService;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CnNotFoundDialog extends Dialog {

	private Button selectBtn;
	private Combo cnCmb;
	/**
	 * Remains null unless OK is pressed while the select option is chosen.
	 */
	private IMConnection cn;
	private final String projectName;
	/**
	 * When null, the shorter message is shown and the add option is left out.
	 */
	private final String displayName;

	public CnNotFoundDialog(Shell shell, String displayName, String projectName) {
		super(shell);
		this.displayName = displayName;
		this.projectName = projectName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		final IConnectionService connectionService = PlatformUI.getWorkbench().getService(IConnectionService.class);
		
		// Define composite for displaying
		GridLayout gl = (GridLayout) composite.getLayout();
		gl.numColumns = 1;
		createLabel(
				composite,
				(displayName != null) ? new StringBuilder().append("Connection \"").append(displayName)
						.append("\" specified as default connection for your project \"").append(projectName)
						.append("\" was not found in your existing database connections. \n")
						.append("Please select action:").toString() : new StringBuilder()
						.append("Default connection for your project \"").append(projectName)
						.append("\" was not found in your existing database connections. ").toString());
		if (displayName != null) {
			// This button is not kept in a field; okPressed checks only selectBtn, so choosing it
			// leaves getCn returning null.
			createButton(composite, "Add the current project connection to your existing database connections.");
		}
		selectBtn = createButton(composite, "Set new default connection.");
		selectBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT radio buttons also fire when deselected, so choosing the other option
				// disables the combo again; the list is queried again each time.
				cnCmb.setEnabled(selectBtn.getSelection() && connectionService.getConnections().size() > 0);
				super.widgetSelected(e);
			}
		});
		cnCmb = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		List<IMConnection> connections = connectionService.getConnections();

		if (connections.size() > 0) {
			String[] cns = new String[connections.size()];
			for (int i = 0; i < connections.size(); i++) {
				cns[i] = connections.get(i).getDisplayName();
				// Keyed by display name, so with duplicate names the last connection stored wins.
				cnCmb.setData(connections.get(i).getDisplayName(), connections.get(i));
			}
			cnCmb.setItems(cns);
			cnCmb.setText(cns[0]);
			// The first connection is preselected, but the combo stays disabled until the select
			// option is chosen.
			cnCmb.setEnabled(false);
		} else {
			// With no connections a new default cannot be chosen, so both controls are hidden.
			selectBtn.setVisible(false);
			cnCmb.setVisible(false);
		}
		return composite;
	}
	
	// ---------------------------------------------------------------------------------------
	// Private Helper Methods
	// ---------------------------------------------------------------------------------------

	private Label createLabel(Composite parent, String txt) {
		Label lb = new Label(parent, SWT.LEFT);
		lb.setText(txt);
		return lb;
	}

	private Button createButton(Composite parent, String lbl) {
		Button button = new Button(parent, SWT.RADIO);
		button.setText(lbl);
		return button;
	}

	// ---------------------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------------------

	public IMConnection getCn() {
		return cn;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Connection not found");
	}

	@Override
	protected void okPressed() {
		if (selectBtn.getSelection()) {
			// The read-only combo's text is always one of its items, so it works as the key back
			// to the connection.
			cn = (IMConnection) cnCmb.getData(cnCmb.getText());
		}
		super.okPressed();
	}

}
