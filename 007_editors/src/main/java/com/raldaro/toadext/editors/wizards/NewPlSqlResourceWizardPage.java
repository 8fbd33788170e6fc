package com.raldaro.toadext.editors.wizards;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Main page for the PL/SQL files wizard.
 * 
 * 
 */
public class NewPlSqlResourceWizardPage extends WizardNewFileCreationPage {
	
	/**
	 * The wizard passes text ending in " name:" for the file name field.
	 */
	private final String newResourceLabel;
	
	/**
	 * Constructs the main wizard page.
	 * 
	 * @param newResourceLabel The label shown for the new file name.
	 * @param extension The file extension to the page.
	 * @param selection The selected data object.
	 */
	public NewPlSqlResourceWizardPage(String newResourceLabel, String extension, IStructuredSelection selection) {
		super("page1", selection);
		this.newResourceLabel = newResourceLabel;
		// The extension is added to names typed without it.
		setFileExtension(extension);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createAdvancedControls(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createAdvancedControls(Composite parent) {
		// Does not show the advanced button.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validateLinkedResource()
	 */
	@Override
	protected IStatus validateLinkedResource() {
		// Always OK, because the advanced controls that offer linked files are never shown.
		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#createLinkTarget()
	 */
	@Override
	protected void createLinkTarget() {
		// Does not create a link target.
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#getNewFileLabel()
	 */
	@Override
	protected String getNewFileLabel() {
		return newResourceLabel;
	}
}
