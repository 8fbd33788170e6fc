package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.project.util.PlSqlFileType;

/**
 * This class implements the <i>New trigger</i> wizard.
 *
 */
public class NewTriggerWizard extends NewPlSqlResourceWizard {

	/**
	 * Constructs the wizard.
	 */
	public NewTriggerWizard() {
		// The file type decides this wizard's labels, file extension and template.
		super(PlSqlFileType.TRIGGER);
	}
}
