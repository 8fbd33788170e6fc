package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New procedure</i> wizard.
 *
 */
public class NewProcedureWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewProcedureWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.PROCEDURE);
	}
}
