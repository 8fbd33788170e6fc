/*
 * Adds a bookmark to the default BookmarkList for each selected stored database object. The action
 * is enabled only when at least one such object is selected.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class CreateBookmarkAction extends ToadextActionDelegate {
    private List<AbstractStoredDBO> dbos;
    
    @Override
    protected void doRun(IAction action) throws Exception {
        BookmarkList list = BookmarkList.getDefault();
        
        // A bookmark is added only when getEntry returns null for the object. Selecting an object
        // that already has a bookmark, or running the action twice, adds no duplicate.
        for (AbstractStoredDBO dbo : dbos) {
            if (list.getEntry(dbo) == null) {
                list.put(new BookmarkList.Bookmark(dbo));
            } 
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        this.dbos = filterSelectionByClass(selection, AbstractStoredDBO.class);
        action.setEnabled(!dbos.isEmpty());
    }
}
