/*
 * Hides named models whose names do not match the user's wildcard pattern, while schemas and
 * unknown objects always stay visible.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IUnknownDBO;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

class NameFilter extends ViewerFilter {
  private String pattern = "";

  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    if (element instanceof IUnknownDBO || element instanceof IMSchema) {
      return true;
    } else if (element instanceof INamedModel) 
    {
      if (pattern.length() != 0) {
        // A trailing * is appended unless the pattern ends with ?, e.g. EMP becomes EMP* and
        // matches EMPLOYEES, while EMP? is used unchanged.
        return Str.wildcardMatch(((INamedModel) element).getName(), pattern + (pattern.endsWith("?") ? "" : "*"));
      }
    }

    return true;
  }

  public void setPattern(String pattern, Viewer viewer) {
    // Refreshes only on a real change, with redraw turned off during the refresh and restored in
    // finally.
    if (!pattern.equals(this.pattern)) {
      this.pattern = pattern;
      try {
        viewer.getControl().setRedraw(false);
        viewer.refresh();
      } finally {
        viewer.getControl().setRedraw(true);
      }
    }
  }
}
