/*
 * Adds the Toadext nature to every project in the current structured selection, then creates that
 * project's SQL folder. Each selected element is resolved to a project, either directly or through
 * its IProject adapter, and elements that resolve to nothing are skipped. If updating the project
 * description fails, a warning dialog is shown, but the SQL folder is still created.
 */
package com.raldaro.toadext.project.actions;

import com.raldaro.toadext.project.ToadextNature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddToadextNatureAction extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		
		// Non-structured selections, such as a text selection, make the handler do nothing.
		if (currentSelection instanceof IStructuredSelection) {
			for (Object object : (IStructuredSelection) currentSelection) {
				IProject project = getProject(object);
				if (project != null) {
					try {
						addNature(project);
					} catch (CoreException exception) {
						MessageDialog.openWarning(HandlerUtil.getActiveShell(event), "Warning", "Cannot add Toad Extension Nature to the project " + project);
					}
					// This sits outside the try, so it runs even after the nature could not be
					// added.
					ToadextNature.createSqlFolder(project);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the element itself if it is a project, otherwise whatever its adapter yields for
	 * IProject (possibly null), otherwise null.
	 */
	private IProject getProject(Object firstElement) {
		if (firstElement instanceof IProject) {
			return (IProject) firstElement;
		}
		if (firstElement instanceof IAdaptable) {
			return ((IAdaptable)firstElement).getAdapter(IProject.class);
		}
		return null;
	}

	public void addNature(IProject project) throws CoreException {
		// Closed or missing projects are skipped without any message.
		if (project.isAccessible()) {
			IProjectDescription description = project.getDescription();
			// Using a set means a nature that is already present is not added twice; the HashSet
			// does not keep the original order of the natures.
			Set<String> natures = new HashSet<String>(Arrays.asList(description.getNatureIds()));
			natures.add(ToadextNature.ID);
			description.setNatureIds(natures.toArray(new String[natures.size()]));
			// The edited description has no effect until it is written back here; the null monitor
			// means no progress is reported.
			project.setDescription(description, null);
		}
	}
}
