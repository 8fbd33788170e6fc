/*
 * Switches the schema browser between showing all schemas and not, and saves the check state under
 * the action id plus ".visible" in dialog settings. A saved value is put on the check mark in
 * init(IAction). It is then kept until init(IViewPart) supplies the browser.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.explorer.Activator;
import com.raldaro.toadext.explorer.SchemaBrowser;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ShowAllSchemasAction extends ToadextActionDelegate implements IViewActionDelegate{
	private SchemaBrowser browser;
	/**
	 * Non-null only between init(IAction) finding a saved value and init(IViewPart) applying it.
	 */
	private IAction action;

	@Override
	public void init(IAction action) {
		IDialogSettings settings = Activator.getSettings(getClass());
		final String key = new StringBuilder(String.valueOf(action.getId()))
				.append(".visible").toString();

		super.init(action);
		// With no saved value nothing is set, so the check mark keeps its initial state and the
		// browser is not changed.
		if (settings.get(key) != null) {
			action.setChecked(settings.get(key).equals("true"));
			this.action = action;
		}
	}

	@Override
	public void init(IViewPart view) {
		this.browser = (SchemaBrowser) view;
		//set which schemas are shown
		if(action!=null){
			IDialogSettings settings = Activator.getSettings(getClass());
		    String key = new StringBuilder(String.valueOf(action.getId())).append(".visible").toString();
			// Settings are read again here; the value is non-null because the action field is set
			// only when a saved value existed.
			browser.setShowAllSchemas(settings.get(key).equals("true"));
			this.action=null;
		}
	}

	@Override
	protected void doRun(IAction action) throws Exception {
		IDialogSettings settings = Activator.getSettings(getClass());
		String key = new StringBuilder(String.valueOf(action.getId()))
				.append(".visible").toString();
		boolean selected = action.isChecked();
		browser.setShowAllSchemas(selected);
		settings.put(key, Boolean.toString(selected));
		browser.setFocus();
	}
}
