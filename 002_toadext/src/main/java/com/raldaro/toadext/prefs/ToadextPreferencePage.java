/*
 * Main preference page that builds four titled groups of field editors for grid, general, date
 * format and startup settings, all bound to the plugin's preference store. The editors array is
 * filled out of screen order, so the array index fixes the order of the init, default and store
 * passes. The two date fields check their text as SimpleDateFormat patterns. Saving stores every
 * editor and then queues a touch of open projects that have the plugin's nature.
 */
package com.raldaro.toadext.prefs;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.qp5.eclipse.QP5Registry;

import java.text.SimpleDateFormat;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ToadextPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, ToadextPreferences.IConstants {
	
	/**
	 * Eleven slots, and createContents fills every one before the loops below run over them.
	 */
	private final FieldEditor[] editors = new FieldEditor[11];

	@Override
	protected Control createContents(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(layout);
		
		Composite gridGroup = createGroup(container, "Grid Options");
		editors[0] = new BooleanFieldEditor(PREFERENCE_SHOW_NULL_TEXT, "Display {null} for NULL values", gridGroup);
		editors[1] = new BooleanFieldEditor(PREFERENCE_CONFIRM_RECORD_DELETIONS, "Confirm record deletion", gridGroup);
		editors[2] = new BooleanFieldEditor(PREFERENCE_TRIM_LEADING_SPACES, "Trim leading spaces in string data before INSERT/UPDATE on grid", gridGroup);
		editors[3] = new BooleanFieldEditor(PREFERENCE_TRIM_TRAILING_SPACES, "Trim trailing spaces in string data before INSERT/UPDATE on grid", gridGroup);
		
		Composite otherGroup = createGroup(container, "Other Options");
		editors[4] = new BooleanFieldEditor(PREFERENCE_CONFIRM_DROP, "Confirm any DROP, REVOKE and TRUNCATE statement", otherGroup);
		editors[5] = new BooleanFieldEditor(PREFERENCE_ALLOW_DIRECT_EDIT, "Allow direct editing for stored procedures, views and triggers", otherGroup);
		editors[9] = new BooleanFieldEditor(PREFERENCE_SYNTAX_CHECK, "Syntax and compare check", otherGroup);
		// The syntax check box is disabled unless QP5Registry.isQP5Ready() returns true when the
		// page is built.
		editors[9].setEnabled(QP5Registry.isQP5Ready(), otherGroup);
		editors[10] = new BooleanFieldEditor(PREFERENCE_ADD_NATURE_AUTOMATICALLY, "Add Toad Extension nature to the project automatically", otherGroup);
		
		Composite dateGroup = createGroup(container, "Date Format");
		editors[7] = new StringFieldEditor(PREFERENCE_DATE_OUTPUT_FORMAT_PATTERN, "Output pattern:", 40, dateGroup) {
			@Override
			protected boolean doCheckState() {
				return validateDateFormats(this, getStringValue());
			};
		};
		editors[8] = new StringFieldEditor(PREFERENCE_DATE_INPUT_FORMAT_PATTERNS, "Input pattern:", dateGroup) {
			@Override
			protected boolean doCheckState() {
				// Input patterns are a comma-separated list, each checked on its own, so
				// "dd.MM.yyyy,yyyy-MM-dd" yields two patterns.
				return validateDateFormats(this, getStringValue().split("[,]"));
			};
		};
		
		Composite startupGroup = createGroup(container, "Startup");
		String[][] labelAndValues = {
			{"Do nothing", "nothing"}, 
			{"Open Describe Objects", "browser"},
			{"Open SQL Worksheet", "worksheet"},
			{"Open Describe Objects and SQL Worksheet", "both"}
		};
		// Each pair is a visible label followed by the value that gets stored, and the radios are
		// laid out in two columns.
		editors[6] = new RadioGroupFieldEditor(PREFERENCE_OPEN_AFTER_CONNECT, "After database connect:", 2, labelAndValues, startupGroup);
		
		for (FieldEditor editor : editors) {
			initEditor(editor);
		}
		
		return container;
	}
	
	/**
	 * Tries to build a SimpleDateFormat from each pattern. The first one that throws sets the
	 * editor's error message from the exception and marks the page invalid. If all succeed, the
	 * page is marked valid again. An empty field gives one empty pattern, which is accepted.
	 */
	private boolean validateDateFormats(StringFieldEditor editor, String... patterns) {
		for (String pattern : patterns) {
			try {
				new SimpleDateFormat(pattern);
			} catch (Exception e) {
				editor.setErrorMessage("Pattern: " + e.getMessage());
				setValid(false);
				return false;
			}
		}
		setValid(true);
		return true;
	}
	
	
	/**
	 * Returns an inner composite inside the titled group rather than the group itself. The
	 * caller's field editors are placed in that composite, while the group keeps its own
	 * two-column grid.
	 */
	private Composite createGroup(Composite parent, String text) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return new Composite(group, SWT.FLAT);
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
			editor.store();
		}
		// Runs after every editor is stored, and the touching itself is queued for the UI thread.
		ToadextProjectUpdater.touchProjects();
		return super.performOk();
	}

}
