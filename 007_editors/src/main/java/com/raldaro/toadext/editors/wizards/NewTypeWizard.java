package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New type</i> wizard.
 *
 */
public class NewTypeWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewTypeWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.TYPE);
	}
}
