/*
 * A single shared focus listener that selects all text in a CCombo or Text when it gains focus and
 * ignores other sources. The private constructor leaves instance as the only object.
 */
package com.raldaro.toadext.ui.controls;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public final class SelectTextListener extends FocusAdapter {
	public static final SelectTextListener instance = new SelectTextListener();

	private SelectTextListener() {
		// do nothing
	}

	@Override
	public void focusGained(final FocusEvent event) {
		final Object source = event.getSource();
		if (source instanceof CCombo) {
			final CCombo box = (CCombo) source;
			box.setSelection(new Point(0, box.getText().length()));
		} else if (source instanceof Text) {
			((Text) source).selectAll();
		}
	}
}
