/*
 * Base for browser actions. Its static helper collects the active editor's selected objects of a
 * given type, and it supplies the active window's shell for dialogs.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.ui.actions.ToadextAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

abstract class AbstractBrowserAction extends ToadextAction
{
    
    /**
     * @param actionId
     * @param title
     * @param tooltip
     */
    AbstractBrowserAction(String actionId, String title, String tooltip)
    {
        super(actionId, title, tooltip);
    }
    
    /**
     * Return the selected objects that are of the given type
     * 
     * @param <T>
     * @param clazz
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getSelection(Class<? extends T> clazz)
    {
        // The active editor is looked up on every call. If it is not a DetailBrowser, the result
        // is an empty list.
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        // The set drops duplicates but loses selection order. Subclasses that take get(0)
        // therefore receive one matching object, not necessarily the first one selected.
        Set<T> set = new HashSet<T>();
        
        if(editor instanceof DetailBrowser)
        {
            StructuredSelection selection = ((DetailBrowser)editor).getAllSelections();
            if(!selection.isEmpty())
            {
                for(Object obj : selection.toArray())
                {
                    // isInstance also accepts subclasses and implementors of the requested type.
                    if(clazz.isInstance(obj))
                    {
                        set.add((T)obj);
                    }
                }
            }
        }
        // A new list is always returned: empty when nothing matches, never null.
        return new ArrayList<T>(set);
    }
    
    /**
     * @return the shell of the active workbench window
     */
    protected Shell getShell()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
}
