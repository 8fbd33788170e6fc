package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New type body</i> wizard.
 *
 */
public class NewTypeBodyWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewTypeBodyWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.TYPE_BODY);
	}
}
