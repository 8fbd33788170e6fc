/*
 * Hides schema nodes that have no children in the tree; every other element passes untouched.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.registry.CategoryFolder;
import com.raldaro.toadext.models.IMSchema;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

class RemoveEmptyFolderFilter extends ViewerFilter {

  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    // only schema elements are filtered
    if (!(element instanceof IMSchema)) {
      return true;
    }
    // Asks the viewer's own content provider, so the result follows whatever children the current
    // category yields for the schema.
    ITreeContentProvider provider = (ITreeContentProvider) ((ContentViewer) viewer).getContentProvider();
    Object[] children = provider.getChildren(element);
    // empty schema
    if (children.length == 0) {
      return false;
    }
    // a first child that is a folder is always shown
    if (children[0] instanceof CategoryFolder) {
      Object[] childrenOfFolder = provider.getChildren(children[0]);
      if (childrenOfFolder.length > 0) {
        return true;
      }
    } else
    {
      return true;
    }

    return true;
  }
}
