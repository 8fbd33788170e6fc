/*
 * Error dialog whose message names the exception class and message. Below it, an extra "Solution"
 * group shows caller-supplied text. The three-argument constructor supplies Ok and Cancel buttons,
 * and open returns the pressed button's index, with index 0 as the default.
 */
package com.raldaro.toadext.oracle.solutions;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class SolutionDialog extends MessageDialog {

	private final String solutionText;
	
	public SolutionDialog(Shell shell, Throwable throwable, String buttons[], String solutionText) {
		// String concatenation turns a null exception message into the text "null".
		super(shell, 
				"Error",
				null,
				"Reason: " + throwable.getClass().getName() + ": " + throwable.getMessage(),
				MessageDialog.ERROR, buttons, 0);
		this.solutionText = solutionText;
	}

	public SolutionDialog(Shell shell, Throwable throwable, String solutionText) {
		this(shell, throwable, new String[]{"Ok", "Cancel"}, solutionText);
	}
	
	/**
	 * Called by MessageDialog while it builds its contents; the group fills horizontally but not
	 * vertically and holds one label.
	 */
	@Override
	protected Control createCustomArea(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		group.setLayout(new GridLayout(1, false));
		group.setText("Solution");
		Label label = new Label(group, SWT.NONE);
		label.setText(solutionText);
		return group;
	}

	
}
