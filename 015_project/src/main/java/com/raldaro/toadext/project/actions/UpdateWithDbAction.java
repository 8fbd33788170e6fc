/*
 * After the user confirms, replaces the files of each selected valid resource with source read
 * from the database through the project's default connection, logging on first when needed. Each
 * touched project is gathered in a set, so it gets exactly one full build. These builds are queued
 * to run later on the UI thread. A failure on one element is logged as a warning, and the
 * remaining elements are still processed. setEnabled turns the command off when any selected
 * resource fails ProjectHelper.isValidResource.
 */
package com.raldaro.toadext.project.actions;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.util.Str;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

public class UpdateWithDbAction extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		boolean perform = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Update with database", "All selected resources will be replaced with database content.\n Do you wish to proceed?");
		if(perform) {
			ISelection selection = HandlerUtil.getCurrentSelection(event);
			final Set<IProject> projects = new HashSet<IProject>();
			// Only tree selections are processed; with any other selection, the queued build step
			// runs over an empty set.
			if (selection instanceof TreeSelection) {
				for (Object object : (TreeSelection) selection) {
					try {
						if (object instanceof IResource && ProjectHelper.isValidResource((IResource) object)) {
							ToadextNature nature = (ToadextNature) ((IResource) object).getProject().getNature(ToadextNature.ID);
							IMConnection connection = nature.getDefaultConnection(false);
							// The project is recorded before the connection check, so it is
							// rebuilt even when there is no connection or logon fails.
							projects.add(((IResource) object).getProject());
							// Logon is attempted only when the connection is not already logged
							// on; if ProjectHelper.logon returns false, the files of this element
							// are left untouched.
							if (connection != null && ((connection.isLoggedOn() || !connection.isLoggedOn() && ProjectHelper.logon(connection)))) {
								List<IFile> findAndAddFiles = ProjectHelper.getValidFiles((IResource) object);
								for (IFile file : findAndAddFiles) {
									String source = ProjectHelper.getSource(ProjectHelper.findModel(file, connection));
									// When the fetched source is empty, the file keeps its content
									// instead of being cleared.
									if (!Str.isEmpty(source)) {
										// The source is encoded with the platform default charset;
										// force=true writes even when the file is out of sync, and
										// keepHistory=true saves the old content in local history.
										file.setContents(new ByteArrayInputStream(source.getBytes()), true, true, null);
									}
								}
							}
						}
					} catch (Exception e) {
						ToadextProjectPlugin.log(IStatus.WARNING, "Error during synchronizing resources", e);
					}
				}
			}
		
			// asyncExec queues the builds for the UI thread and returns at once, so the handler
			// finishes before any build starts.
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					for (IProject iProject : projects) {
						try {
							// Projects that no longer pass ProjectHelper.isValidProject are
							// skipped.
							if (ProjectHelper.isValidProject(iProject)) {
								iProject.build(IncrementalProjectBuilder.FULL_BUILD, null);
							}
						} catch (CoreException e) {
							ToadextProjectPlugin.log(IStatus.WARNING, "Error during updating project", e);
						}
					}
					
				}
			});
		
		}
		return null;
	}

	/**
	 * Non-resource elements are ignored; the command is enabled unless a selected IResource fails
	 * the validity check, including when the argument is not an EvaluationContext.
	 */
	public void setEnabled(Object evaluation) {
		if (evaluation instanceof EvaluationContext) {
			Object x = ((EvaluationContext) evaluation).getDefaultVariable();
			if(x instanceof List<?>) {
				for(Object o: (List<?>)x) {
					if(o instanceof IResource && ProjectHelper.isValidResource((IResource) o) == false) {
						setBaseEnabled(false);
						return;
					}
				}
			}
		}
		setBaseEnabled(true);
		return;
	}

}
