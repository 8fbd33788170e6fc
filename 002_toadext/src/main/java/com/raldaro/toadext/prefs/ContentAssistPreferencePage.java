/*
 * Preference page for content assist: two check boxes and a numeric delay field, all bound to the
 * plugin's preference store. init must run before createContents, because each editor takes its
 * store from the page when it is set up and then loads its current value. Restoring defaults
 * reloads every editor, and OK saves only when every editor reports a valid value.
 */
package com.raldaro.toadext.prefs;

import com.raldaro.toadext.ToadextPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ContentAssistPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, ToadextPreferences.IConstants {
	
	private final FieldEditor[] editors = new FieldEditor[3];

	protected Control createContents(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		editors[0] = new BooleanFieldEditor(PREFERENCE_INSERT_SINGLE_PROPOSAL, "Insert single proposals automatically", panel);
		editors[1] = new BooleanFieldEditor(PREFERENCE_AUTO_ACTIVATION_ENABLED, "Auto activation enabled", panel);
		// A separate panel with its own GridLayout holds the delay editor's label and text field.
		Composite delayPanel = new Composite(panel, SWT.FLAT);
		delayPanel.setLayout(new GridLayout());
		IntegerFieldEditor editor = new IntegerFieldEditor(PREFERENCE_AUTO_ACTIVATION_DELAY, "Auto activation delay:", delayPanel);
		editor.setTextLimit(5);
		// Values outside 0 to 10000 make the editor invalid, so 20000 fails, and five characters
		// are enough for 10000.
		editor.setValidRange(0, 10000);
		// Fixes the text box at 50 pixels wide instead of letting it stretch.
		editor.getTextControl(delayPanel).setLayoutData(new GridData(50, SWT.DEFAULT));
		editors[2] = editor;
		
		for (FieldEditor editor_ : editors) {
			initEditor(editor_);
		}
		
		return panel;
	}
	
	private void initEditor(FieldEditor editor) {
		editor.setPage(this);
		editor.setPreferenceStore(getPreferenceStore());
		editor.load();
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(ToadextPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void performDefaults() {
		for (FieldEditor editor : editors) {
			editor.loadDefault();
		}
	}

	@Override
	public boolean performOk() {
		for (FieldEditor editor : editors) {
			// Returning false before any store call means an invalid entry saves nothing,
			// including the other editors.
			if (!editor.isValid()) {
				return false;
			}
		}
		for (FieldEditor editor : editors) {
			editor.store();
		}
		return super.performOk();
	}

}
