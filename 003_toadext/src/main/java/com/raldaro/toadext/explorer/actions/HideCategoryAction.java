/*
 * Shows or hides one schema browser category and saves the choice in dialog settings. The category
 * is named by the action id, and the settings key is the id plus ".visible". When init(IAction)
 * runs before init(IViewPart) and finds a saved hidden state, that state is kept until the browser
 * arrives.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.explorer.Activator;
import com.raldaro.toadext.explorer.SchemaBrowser;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class HideCategoryAction extends ToadextActionDelegate implements IViewActionDelegate {
    private SchemaBrowser browser;
    /**
     * Holds the action only while a saved hidden state is waiting for the browser; init(IViewPart)
     * applies it and then clears this field.
     */
    private IAction action;
    
    @Override
    protected void doRun(IAction action) throws Exception {
        IDialogSettings settings = Activator.getSettings(getClass());
        final String key = new StringBuilder(String.valueOf(action.getId())).append(".visible").toString();
        // A checked action means the category is visible. This same value goes to the browser and
        // into settings.
        final boolean show = action.isChecked();
        browser.setCategoryVisible(action.getId(), show);
        settings.put(key, Boolean.toString(show));
        browser.setFocus();
    }
    
    @Override
    public void init(IAction action) {
        IDialogSettings settings = Activator.getSettings(getClass());
        final String key = new StringBuilder(String.valueOf(action.getId())).append(".visible").toString();
        
        super.init(action);
        // With no saved value the category starts visible. Any saved string other than "true"
        // unchecks the action and marks it to be hidden.
        if (settings.get(key) == null) {
            action.setChecked(true);
        } else {
            action.setChecked(settings.get(key).equals("true"));
            if (!action.isChecked()) { this.action = action; }
        }
        
    }

    @Override
    public void init(IViewPart view) {
        this.browser = (SchemaBrowser) view;
        if (action != null) {
            browser.setCategoryVisible(action.getId(), false);
            this.action = null;
        }
    }
}
