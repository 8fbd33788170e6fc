package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New view</i> wizard.
 *
 */
public class NewViewWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewViewWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.VIEW);
	}
}
