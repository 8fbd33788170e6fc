/*
 * Shows the error with a message naming the JVM's user.timezone value. If the user picks Help, it
 * opens a known-issues page in the workbench help system.
 */
package com.raldaro.toadext.oracle.solutions;

import com.raldaro.toadext.sql.adapter.ISolution;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ORA01882Solution implements ISolution {

	private final Throwable throwable;
	
	public ORA01882Solution(Throwable throwable) {
		this.throwable = throwable;
	}
	public boolean solve() {
		// The property is read when solve runs, so the message reflects the current JVM timezone
		// setting.
		final Shell shell = Display.getDefault().getActiveShell();
		String solutionText =
			"Timezone of your environment (" + System.getProperty("user.timezone") + ") is not defined in DB, you have to change your timezone settings.\n See help how to solve it";
		SolutionDialog dialog = new SolutionDialog(shell, throwable, new String[] {"Help", "Close"}, solutionText);
		// Index 0 is Help in the button array above; Close or any other result returns false.
		if (dialog.open() == 0) {
			PlatformUI.getWorkbench().getHelpSystem().displayHelpResource("/com.raldaro.toadext.doc/html/Others/Known_Issues.htm");
			return true;
		} else {
			return false;
		}
		
	}
	

}
