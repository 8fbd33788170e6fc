/*
 * Shows a checkbox and a digits-only field for a row limit, and keeps both values in this class's
 * plugin dialog settings rather than in fields. The checkbox stores "active" and enables the
 * field, and the field stores its number when it loses focus. Each change fires SWT.Modify on this
 * composite so owners can read isLimitActive and getRowLimit again. reload copies the stored
 * values back into the widgets.
 */
package com.raldaro.toadext.ui.controls;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class RowLimitControl extends Composite {
	private final Button chkRowLimit;
	private final Text txtRowLimit;

	public RowLimitControl(final Composite parent) {
		super(parent, SWT.FLAT);
		setLayout(LayoutFactory.createGridLayout(2, 0, 0, 0, 0));

		chkRowLimit = new Button(this, SWT.CHECK);
		chkRowLimit.setText("Limit Rows:");

		txtRowLimit = new Text(this, SWT.RIGHT | SWT.BORDER);
		txtRowLimit.setLayoutData(new GridData(40, 12));
		txtRowLimit.setTextLimit(6);

		chkRowLimit.addListener(SWT.Selection, new Listener() {
			@Override
            public void handleEvent(final Event event) {
				setActive(chkRowLimit.getSelection());
			}
		});

		txtRowLimit.addListener(SWT.KeyDown, new Listener() {
			@Override
            public void handleEvent(final Event event) {
				// Cancels any typed character that is neither a digit nor identifier-ignorable, so
				// backspace, delete and non-printing keys still work; pasted text is not filtered
				// here.
				if (!Character.isIdentifierIgnorable(event.character) && (event.character < '0' || event.character > '9')) {
					event.doit = false;
				}
			}
		});
		txtRowLimit.addListener(SWT.FocusOut, new Listener() {
			@Override
            public void handleEvent(final Event event) {
				// Strips non-digits and prefixes "0" so an empty field parses as 0, e.g. "1a2"
				// becomes "012", which is 12. The 6-character limit keeps the value within int
				// range.
				setRowLimit(Integer.parseInt("0" + txtRowLimit.getText().replaceAll("[^0-9]*", "")));
			}
		});

		reload();
	}

	public void reload() {
		chkRowLimit.setSelection(isLimitActive());
		txtRowLimit.setText(String.valueOf(getRowLimit()));
		txtRowLimit.setEnabled(chkRowLimit.getSelection());
	}

	private void setActive(final boolean active) {
		getSettings().put("active", active);
		txtRowLimit.setEnabled(active);
		notifyListeners(SWT.Modify, new Event());
	}

	public boolean isLimitActive() {
		return getSettings().getBoolean("active");
	}

	private void setRowLimit(final int value) {
		getSettings().put("rowLimit", value);
		notifyListeners(SWT.Modify, new Event());
	}

	public int getRowLimit() {
		try {
			// getInt throws NumberFormatException when nothing is stored yet, so a missing limit
			// reads as 0.
			return getSettings().getInt("rowLimit");
		} catch (final NumberFormatException ex) {
			return 0;
		}
	}

	private IDialogSettings getSettings() {
		return ToadextPlugin.getSettings(getClass());
	}
}
