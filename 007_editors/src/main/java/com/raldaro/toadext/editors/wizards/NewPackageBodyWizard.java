package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New package body</i> wizard.
 *
 */
public class NewPackageBodyWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewPackageBodyWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.PACKAGE_BODY);
	}
}
