/*
 * Toggles SID grouping in the connections view and stores the choice under the "active" setting.
 * init(IAction) reads the stored flag into checked, and init(IViewPart) passes checked to the
 * view. The stored state reaches the view only if the action init runs first.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class GroupBySIDAction extends ToadextActionDelegate implements IViewActionDelegate {
	private ToadextConnectionsView view;
	private boolean checked;

	public void init(IViewPart view) {
		this.view = (ToadextConnectionsView) view;
		this.view.setGroupBySID(checked);
	}

	public void init(IAction action) {
		checked = getSettings().getBoolean("active");
		action.setChecked(checked);
	}

	protected void doRun(IAction action) throws Exception {
		view.setGroupBySID(action.isChecked());
		getSettings().put("active", action.isChecked());
	}
}
