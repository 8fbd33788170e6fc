/*
 * Nests composites to draw a frame. The outer one shows the normal shadow colour around its child,
 * the middle one shows the highlight shadow colour and gets different layout values depending on
 * border, and the innermost content area is what getContentArea hands to callers to fill.
 */
package com.raldaro.toadext.ui.controls;

import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class BorderComposite extends Composite {
	private final Composite content;

	public BorderComposite(final Composite parent, final boolean border) {
		super(parent, SWT.NO_FOCUS);
		setLayout(LayoutFactory.createFillLayout(SWT.HORIZONTAL, 1, 1, 0));
		setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

		final Composite btmShade = new Composite(this, SWT.NO_FOCUS);
		btmShade.setLayout(LayoutFactory.createFillLayout(SWT.HORIZONTAL, border ? 2 : 0, 0, 0));
		btmShade.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));

		content = new Composite(btmShade, SWT.NO_FOCUS);
		content.setLayout(LayoutFactory.createFillLayout(SWT.HORIZONTAL, 0, 0, 0));
	}

	public Composite getContentArea() {
		return content;
	}
}
