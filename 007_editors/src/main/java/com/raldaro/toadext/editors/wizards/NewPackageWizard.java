package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New package</i> wizard.
 *
 */
public class NewPackageWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewPackageWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.PACKAGE);
	}
}
