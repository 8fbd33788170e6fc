/*
 * Holds a flat, wrapping horizontal tool bar at the top right above a thin separator line. The
 * panel itself takes no keyboard focus, and getToolBar exposes the bar so items can be added to
 * it.
 */
package com.raldaro.toadext.explorer.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

class ToolBarPanel extends Composite {

    private ToolBar toolBar;

    public ToolBarPanel(Composite parent) {
        super(parent, SWT.NO_FOCUS);
        createToolBar();
    }

    private void createToolBar() {
        toolBar = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL | SWT.WRAP);
        toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

        // One pixel high line below the tool bar
        Composite separatorComposite = new Composite(this, SWT.FLAT);
        // Grabbing horizontal space makes the line span the panel's full width.
        GridData separatorLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
        separatorLayoutData.heightHint = 1;
        separatorComposite.setLayoutData(separatorLayoutData);
        separatorComposite.setBackground(separatorComposite.getDisplay().getSystemColor(18));
    }

    public ToolBar getToolBar() {
        return toolBar;
    }
}
