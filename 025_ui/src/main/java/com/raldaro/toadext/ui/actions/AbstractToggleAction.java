package com.raldaro.toadext.ui.actions;

import org.eclipse.swt.SWT;

/**
 * Action with a checked state; execute() reads isChecked().
 */
public abstract class AbstractToggleAction extends ToadextAction {

    public AbstractToggleAction(String icon, String text, String toolTip) {
        super(icon, text, toolTip, SWT.CHECK);
    }
}
