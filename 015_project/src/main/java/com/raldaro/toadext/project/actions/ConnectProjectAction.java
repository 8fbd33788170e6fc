/*
 * Logs on to the default connection of each selected resource's project, and enables the command
 * only while some selected Toadext project is not yet connected. For each selected element,
 * execute takes the project of its resource and reads the Toadext nature. If the default
 * connection exists and is not logged on, execute calls ProjectHelper.logon. Each project's work
 * runs inside a JFace SafeRunnable, which catches and reports an exception so the loop goes on to
 * the next element.
 */
package com.raldaro.toadext.project.actions;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.util.ProjectHelper;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;

public class ConnectProjectAction extends AbstractHandler {
	private static final Logger logger = Logger.getLogger(ConnectProjectAction.class);

	@Override
	public Object execute(final ExecutionEvent event) {
		
		final StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);
		for(final Object o: selection.toArray()) {
			IResource resource = ResourceUtil.getResource(o);
			final IProject project = resource.getProject();
			
			SafeRunnable.run(new SafeRunnable() {				
				public void run() throws Exception {
					// execute passes true to getDefaultConnection, while setEnabled passes false.
					ToadextNature nature = (ToadextNature)project.getNature(ToadextNature.ID);
					IMConnection connection = nature.getDefaultConnection(true);
					if(connection != null && !connection.isLoggedOn()) {
						ProjectHelper.logon(connection);
					}
				}
			});
		}
		return null;
	}
	


	/**
	 * Enables the command as soon as one selected resource belongs to a project that has the
	 * nature and whose default connection is missing or not logged on. Projects without the nature
	 * are skipped. It disables the command when no element qualifies or when the default variable
	 * is not a list. A non-EvaluationContext argument leaves the enabled state unchanged.
	 */
	public void setEnabled(Object evaluation) {
		if (evaluation instanceof EvaluationContext) {
			Object x = ((EvaluationContext) evaluation).getDefaultVariable();
			if(x instanceof List<?>) {
				for(Object o: (List<?>)x) {
					IResource resource = ResourceUtil.getResource(o);
					if(resource != null) {
						IProject project = resource.getProject();
						try {
							ToadextNature nature = (ToadextNature) project.getNature(ToadextNature.ID);
							if (nature == null) {
								continue;
							}
							IMConnection connection = nature.getDefaultConnection(false);
							if (connection == null || !connection.isLoggedOn()) {
								setBaseEnabled(true);
								return;
							}
						} catch (CoreException e) {
							// getNature throws for closed or missing projects; the error is logged
							// and the loop moves on to the next element.
							logger.error("CoreException occured when determining project nature. ", e);
						}
					}
				}
			}
			setBaseEnabled(false);
		}
		return;
	}
}
