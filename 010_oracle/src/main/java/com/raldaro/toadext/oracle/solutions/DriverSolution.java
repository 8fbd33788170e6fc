/*
 * Offers to open the plugin's preference page after a driver error. A SolutionDialog shows the
 * error with a prompt, and pressing its first button opens that page.
 */
package com.raldaro.toadext.oracle.solutions;

import com.raldaro.toadext.sql.adapter.ISolution;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

class DriverSolution implements ISolution {

	/**
	 * Appended after specificText, so a subclass prefix carries its own trailing separator, as the
	 * newline in OciJdbcSolution does.
	 */
	private final static String solutionText = "You have to change the driver path. Would you like to perform it now?";
	private final String specificText;
	private final Throwable throwable;
	
	
	DriverSolution(Throwable throwable, String specificText) {
		this.throwable = throwable;
		this.specificText = specificText;
	}
	/**
	 * Returns true only when the first button of the solution dialog and then OK on the preference
	 * dialog are both pressed (index 0 each); any other result returns false.
	 */
	public boolean solve() {

		final Shell shell = Display.getDefault().getActiveShell();
		SolutionDialog dialog = new SolutionDialog(shell, throwable, specificText + solutionText);
		if (dialog.open() == 0) {
			PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(shell, "com.raldaro.toadext.oracle.prefs.ToadextPreferencePage", null, null);
			if (prefDialog.open() == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	

}
