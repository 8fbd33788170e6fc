package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New function</i> wizard.
 *
 */
public class NewFunctionWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewFunctionWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.FUNCTION);
	}
}
