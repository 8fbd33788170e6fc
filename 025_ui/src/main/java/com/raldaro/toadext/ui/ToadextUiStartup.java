package com.raldaro.toadext.ui;

import com.raldaro.toadext.ToadextPlugin;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the initial setup dialog when the Toadext perspective is (or becomes) active.
 */
public class ToadextUiStartup implements IStartup {

  @SuppressWarnings("deprecation")
  public void earlyStartup() {
    final IWorkbench workbench = PlatformUI.getWorkbench();
    workbench.getDisplay().asyncExec(new Runnable() {

      public void run() {
        final ToadextPerspectiveAdapter adapter = new ToadextPerspectiveAdapter(
            ToadextPlugin.getDefault().getPreferenceStore(), ToadextPlugin.INITIAL_SETUP);
        for (final IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
          window.addPerspectiveListener(adapter);
          final IWorkbenchPage page = window.getActivePage();
          if (page != null && page.getPerspective() != null) {
            adapter.perspectiveActivated(page, page.getPerspective());
          }
        }
      }
    });
  }
}
