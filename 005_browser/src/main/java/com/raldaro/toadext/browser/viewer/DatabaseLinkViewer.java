/*
 * Shows a database link with an info tab and a script tab, and refuses any input that is not an
 * IMDatabaseLink.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class DatabaseLinkViewer extends AbstractObjectViewer {

  public DatabaseLinkViewer(Composite parent) {
    super(parent);
    
    StackTabFolder tabFolder = getTabFolder();
    addDetailView(new DatabaseLinkDetailViewer(tabFolder));   
    addDetailView(new ScriptViewer(tabFolder, null));
  }
  
  @Override
  public void setInput(Object dbo) {
    if (!(dbo instanceof IMDatabaseLink)) {
      // The type check runs before the base class receives the input.
      throw new IllegalArgumentException("dbo must be instance of MDatabaseLink");
    }
    super.setInput(dbo);
  }
}
