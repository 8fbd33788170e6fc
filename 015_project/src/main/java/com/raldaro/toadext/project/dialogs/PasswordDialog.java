/*
 * A dialog that asks for the password of the connection passed in, showing its display name and
 * user name as label pairs in a two-column grid. On OK it writes the typed password and the save
 * checkbox state straight into that connection object; Cancel leaves the connection unchanged.
 */
package com.raldaro.toadext.project.dialogs;

import com.raldaro.toadext.models.MConnection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PasswordDialog extends Dialog {

	private Text passwordTxt;
	private Button savePswBtn;
	private final MConnection cn;
	
	public PasswordDialog(Shell parent, MConnection cn) {
		super(parent);
		this.cn = cn;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);

		((GridLayout) container.getLayout()).numColumns = 2;

		// Used only by the password field, so it stretches across its column.
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		
		createLabel(container, "Display Name: ");
		createLabel(container, cn.getDisplayName());
		createLabel(container, "User Name: ");
		createLabel(container, cn.getUserName());
		
		createLabel(container, "Password: ");
		passwordTxt = new Text(container, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		passwordTxt.setLayoutData(gd);
		
		// The empty label fills the first column so the checkbox lines up under the password
		// field.
		createLabel(container, "");
		savePswBtn = new Button(container, SWT.CHECK);
		savePswBtn.setText("Save password (encrypred)");
		
		return container;
	}
	
	private Label createLabel(Composite parent, String txt){
		Label lb = new Label(parent, SWT.LEFT);
		lb.setText(txt);
		return lb;
	}
	
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Enter Password");
		newShell.setMinimumSize(300, 200);
	}
	
	@Override
	protected void okPressed() {
		// The text is stored even when empty, replacing any earlier password on the connection.
		cn.setPassword(passwordTxt.getText());
		cn.setSavePassword(savePswBtn.getSelection());
		super.okPressed();
	}
}
