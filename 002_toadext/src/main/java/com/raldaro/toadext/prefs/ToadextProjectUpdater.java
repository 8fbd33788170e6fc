/*
 * Marks each open workspace project carrying the plugin's nature as changed. The work runs later
 * on the UI thread through Display.asyncExec, so the caller returns at once. A failure on one
 * project is logged as a warning, and the loop moves on to the next project.
 */
package com.raldaro.toadext.prefs;

import com.raldaro.toadext.ToadextPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

class ToadextProjectUpdater {
	static void touchProjects() {
		Runnable r = new Runnable() {
			public void run() {
				for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					try {
						// exists and isOpen are checked first because hasNature throws for a
						// missing or closed project.
						if (p.exists() && p.isOpen() && p.hasNature("com.raldaro.toadext.ToadextNature")) {
							p.touch(null);
						}
					} catch (CoreException e) {
						ToadextPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.raldaro.toadext", "Toadext projects update unsuccessfull", e));
					}
				}
			}
		};
		
		Display.getDefault().asyncExec(r);
	}
}
