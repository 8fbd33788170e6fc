/*
 * Removes the selected bookmarks from the default BookmarkList. The action is enabled only when
 * the selection holds at least one Bookmark.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class RemoveBookmarksAction extends ToadextActionDelegate {
    private List<BookmarkList.Bookmark> selectedBookmarks;

    @Override
    protected void doRun(IAction action) throws Exception {
        BookmarkList list = BookmarkList.getDefault();
                
        // Works on the list captured at the last selection change, not on a new read of the
        // selection.
        for (BookmarkList.Bookmark bookmark : selectedBookmarks) {
            list.remove(bookmark);
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        this.selectedBookmarks = filterSelectionByClass(selection, BookmarkList.Bookmark.class);
        
        action.setEnabled(!selectedBookmarks.isEmpty());
    }
}
