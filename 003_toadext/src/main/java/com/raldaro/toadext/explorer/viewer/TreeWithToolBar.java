package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;

/**
 * A tree placed in a panel that also holds a toolbar.
 */
class TreeWithToolBar extends Tree {
	private final ToolBarPanel panel;

	public TreeWithToolBar(Composite parent, int style) {
		// The tree is created inside a new ToolBarPanel, so getParent() returns that panel rather
		// than the parent passed in.
		super(new ToolBarPanel(parent), style);
		panel = (ToolBarPanel) getParent();
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
	}

	@Override
	protected void checkSubclass() {
		// allows subclassing the SWT Tree
	}

	public ToolBar getToolBar() {
		return panel.getToolBar();
	}
}
