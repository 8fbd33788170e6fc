/*
 * Opens one selected trigger in the PL/SQL editor. The action is enabled only when the direct-edit
 * preference allows it.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.prefs.ToadextPreferences;

import java.util.List;

public class EditTriggerAction extends AbstractBrowserAction
{
    public EditTriggerAction()
    {
        super("edit", "Edit trigger", "Edit selected trigger");
        // The preference is read once, here at construction.
        setEnabled(ToadextPreferences.instance.isAllowDirectEdit());
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<IMTrigger> list = getSelection(IMTrigger.class);
        // Needs at least one selected trigger, because get(0) on an empty list throws. Only one
        // trigger is opened.
        final PlSqlEditorInput input = new PlSqlEditorInput(list.get(0));
        ToadextEditorsPlugin.openPlSqlEditor(input, true);
    }
}
