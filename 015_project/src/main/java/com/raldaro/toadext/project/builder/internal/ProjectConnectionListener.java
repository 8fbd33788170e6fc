/*
 * Tracks the workbench's active connection and touches the Toadext projects bound to it whenever
 * that connection model changes. connectionChanged moves the single model listener from the
 * previous connection to the new one. That listener schedules touchProjects on the UI thread.
 */
package com.raldaro.toadext.project.builder.internal;

import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.ui.services.IActiveConnectionListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

public class ProjectConnectionListener implements IActiveConnectionListener {

	/**
	 * The connection currently carrying connectionListener; null when none is active.
	 */
	private IMConnection oldConnection = null;
	private final IModelListener<IMConnection> connectionListener = new ModelAdapter<IMConnection>() {

		@Override
		protected void modelChanged(IMConnection model, ModelProperty property) {
			touchProjects();
		}

	};

	@Override
	public void connectionChanged(IWorkbenchPart part, IMConnection mCn) {
		// Detaching from the previous connection first means its later changes no longer touch
		// projects.
		if (oldConnection != null) {
			oldConnection.removeListener(connectionListener);
		}
		if (mCn != null) {
			mCn.addListener(connectionListener);
		}
		oldConnection = mCn;
	}

	private void touchProjects() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// oldConnection is read when the runnable executes, so projects are matched
				// against whichever connection is active then. Only open projects with the Toadext
				// nature whose getDefaultConnection(false) equals it are touched, which fires a
				// resource change for them.
				for (final IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					try {
						if (prj.exists() && prj.isOpen() && prj.hasNature(ToadextNature.ID)) {
							final ToadextNature nature = ((ToadextNature) prj.getNature(ToadextNature.ID));
							if (oldConnection != null && oldConnection.equals(nature.getDefaultConnection(false))) {
								prj.touch(null);
							}
						}
					} catch (CoreException e) {
						// A failure on one project is logged as a warning and the loop goes on
						// with the next.
						ToadextProjectPlugin.log(IStatus.WARNING, "Toadext projects update unsuccessfull", e);
					}
				}
			}
		});

	}

}
