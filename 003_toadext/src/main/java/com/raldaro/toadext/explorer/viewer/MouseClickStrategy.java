package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.models.AbstractDBO;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Watches for mouse button click. Shows the details of the clicked item on a left click.
 */
class MouseClickStrategy extends MouseAdapter {

  @Override
  public void mouseDown(MouseEvent evt)
  {
    Tree tree = (Tree) evt.widget;
    TreeItem treeItem = tree.getItem(new Point(evt.x, evt.y));
    if (treeItem != null)
    {
      // Only when user clicks on treeItem
      if (treeItem.getData() instanceof IModel)
      {
        IModel model = (IModel) treeItem.getData();

        // Bookmark case: get the model from the Bookmark entry
        if (model instanceof BookmarkList.Bookmark)
        {
          model = ((BookmarkList.Bookmark) model).getDBO();
        }

        // Only the left button (button 1) opens details. A bookmark is resolved to its object
        // first, so its target is shown.
        if (model instanceof AbstractDBO && evt.button == 1)
        {
          DetailBrowser.show(model, false);
          // Gives focus back to the tree so keyboard input stays there after the details open.
          tree.setFocus();
        }
      }
    }
  }
}
