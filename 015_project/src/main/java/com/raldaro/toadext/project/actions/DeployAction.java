/*
 * Schedules a background DeployJob for the current selection. The DEPLOY_TO_DEFAULT command passes
 * a null connection; any other command lets the user pick one in a dialog first. The handler
 * returns the scheduled job, or null when nothing was scheduled.
 */
package com.raldaro.toadext.project.actions;

import com.raldaro.toadext.project.deploy.DeployJob;
import com.raldaro.toadext.project.dialogs.CnSelectionDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeployAction extends AbstractHandler {
	
	public Object execute(ExecutionEvent event) {
		DeployJob deployJob = null;
		if(event.getCommand().getId().equals("toadext.command.plsql.DEPLOY_TO_DEFAULT")) {
			deployJob = new DeployJob(null, (IStructuredSelection)HandlerUtil.getCurrentSelection(event));
		} else {
			CnSelectionDialog dlg  = new CnSelectionDialog(HandlerUtil.getActiveShell(event));
			dlg.open();
			// If the dialog yields no connection, for example because it was cancelled, no job is
			// created.
			if(dlg.getCn() != null) {
				deployJob = new DeployJob(dlg.getCn(), (IStructuredSelection)HandlerUtil.getCurrentSelection(event));
			}
		}
		
		if(deployJob != null) {
			deployJob.schedule();
		} 
		
		return deployJob;
	}	
}
