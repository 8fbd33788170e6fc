/*
 * Stands in for Nebula PShelfItem (org.eclipse.nebula.widgets.pshelf.PShelfItem), which no registry reached
 * here serves: one section of a PShelf, a header showing the item's text and image over a body composite
 * that the caller fills.
 */
package org.eclipse.nebula.widgets.pshelf;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;

public class PShelfItem extends Item {

	private final PShelf parent;
	private final CLabel header;
	private final Composite body;

	public PShelfItem(PShelf parent, int style, int index) {
		super(parent, style);
		this.parent = parent;
		header = new CLabel(parent, SWT.SHADOW_OUT);
		header.addListener(SWT.MouseUp, event -> {
			if (event.button == 1) {
				parent.openItem(this);
			}
		});
		body = new Composite(parent, SWT.NONE);
		addListener(SWT.Dispose, event -> {
			if (!header.isDisposed()) {
				header.dispose();
				body.dispose();
			}
			parent.removeItem(this);
		});
		parent.createItem(this, index);
		updateHeader();
	}

	public Composite getBody() {
		checkWidget();
		return body;
	}

	@Override
	public void setText(String string) {
		super.setText(string);
		header.setText(string);
		parent.layout(true);
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		header.setImage(image);
		parent.layout(true);
	}

	CLabel getHeader() {
		return header;
	}

	void updateHeader() {
		Display display = header.getDisplay();
		boolean open = parent.getSelection() == this;
		header.setBackground(display.getSystemColor(open ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_BACKGROUND));
		header.setForeground(display.getSystemColor(open ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND));
	}
}
