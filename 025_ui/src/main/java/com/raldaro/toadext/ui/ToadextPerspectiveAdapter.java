/*
 * Opens the initial setup dialog each time the perspective with id
 * com.raldaro.toadext.ToadextPerspective is activated, unless the given boolean preference is
 * true. The same preference store and key are handed to the dialog. The dialog is opened through
 * syncExec on the default display, so the listener waits until the opening call returns.
 */
package com.raldaro.toadext.ui;

import com.raldaro.toadext.ui.dialogs.InitialSetupDialog;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PerspectiveAdapter;

/**
 * Listens to perspective activation events and opens the initial setup
 * dialog when the Toadext perspective is activated.
 */
@Deprecated
class ToadextPerspectiveAdapter extends PerspectiveAdapter {

  private final IPreferenceStore store;
  private final String initSetupPref;

  ToadextPerspectiveAdapter(final IPreferenceStore store, final String initSetupPref) {
    this.store = store;
    this.initSetupPref = initSetupPref;
  }

  @Override
  public void perspectiveActivated(final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
    if ("com.raldaro.toadext.ToadextPerspective".equals(perspective.getId())) {

      // if the dont-ask-me button was _not_ clicked
      if (! store.getBoolean(initSetupPref)) {
        Display.getDefault().syncExec(new DialogRunnable(page));
      }
    }
  }

  /**
   * Inner class so it can reach the store and preference key of the enclosing adapter.
   */
  private class DialogRunnable implements Runnable {

    private final IWorkbenchPage page;

    public DialogRunnable(final IWorkbenchPage page) {
      this.page = page;
    }

    public void run() {
      new InitialSetupDialog(page, store, initSetupPref).open();
    }
  }
}
