/*
 * Collects the outcome of one DeployJob run: the per-file items, deployed and not-deployed counts,
 * error and success flags that stay set once raised, and start and end times. publish hands the
 * finished log to the Deployment Log view on the UI thread.
 */
package com.raldaro.toadext.project.deploy;

import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.deploy.view.DeployLogView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class DeployLog implements IDeployLog {

	private final List<IDeployItem> items = new ArrayList<IDeployItem>();
	private boolean anyDeployError = false;
	private boolean anyDeploySuccess = false;
	private boolean anyCompileError = false;
	private Calendar startTime;
	private Calendar endTime;

	private int deployedCount;
	private int notDeployedCount;

	@Override
	public List<IDeployItem> getItems() {
		// Read-only view backed by the live list, so it reflects items added later.
		return Collections.unmodifiableList(items);
	}

	@Override
	public int getDeployedCount() {
		return deployedCount;
	}

	@Override
	public int getNotDeployedCount() {
		return notDeployedCount;
	}

	void addItem(IDeployItem item) {
		if (item == null) {
			throw new IllegalArgumentException("Deploy item can not be null");
		}
		// Each item counts in exactly one counter, chosen by isDeployed when it is added, so the
		// two counts sum to the number of items.
		if (item.isDeployed()) {
			deployedCount++;
		} else {
			notDeployedCount++;
		}
		items.add(item);
	}

	@Override
	public boolean isAnyDeployError() {
		return anyDeployError;
	}

	/**
	 * Flags only ever turn true; nothing in this class resets them.
	 */
	void logDeployError() {
		anyDeployError = true;
	}

	@Override
	public boolean isAnyDeploySuccess() {
		return anyDeploySuccess;
	}

	void logDeploySuccess() {
		anyDeploySuccess = true;
	}

	@Override
	public boolean isAnyCompileError() {
		return anyCompileError;
	}

	void logCompileError() {
		anyCompileError = true;
	}

	@Override
	public boolean isAnyError() {
		// A success elsewhere does not cancel errors: this is true once any file failed logon or
		// any object had compile errors.
		return anyDeployError || anyCompileError;
	}

	void logStart() {
		startTime = Calendar.getInstance();
	}

	void logEnd() {
		endTime = Calendar.getInstance();
	}

	@Override
	public Calendar getStartTime() {
		// Null until logStart is called; endTime likewise stays null until logEnd.
		return startTime;
	}

	@Override
	public Calendar getEndTime() {
		return endTime;
	}

	void publish() {
		final DeployLog log = this;
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				IViewPart view;
				try {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					// Falls back to the first workbench window when none is active.
					if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
						window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
					}
					IWorkbenchPage page = window == null ? null : window.getActivePage();
					// With no page available, the log is dropped without being shown.
					if (page == null) {
						return;
					}
					view = page.findView(DeployLogView.ID);
					if (view == null) {
						// Opens the view when the page does not already contain it.
						view = page.showView(DeployLogView.ID);
					}
					if (view != null && view instanceof DeployLogView) {
						((DeployLogView) view).addLog(log);
					}
				} catch (PartInitException e) {
					ToadextProjectPlugin.log(IStatus.ERROR, "Error while opening Deployment Log view", e);
				}
			}
		});
	}

}
