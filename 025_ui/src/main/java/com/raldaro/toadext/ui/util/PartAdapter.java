package com.raldaro.toadext.ui.util;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Empty part listener; hook() follows the parts of every workbench window.
 */
public class PartAdapter implements IPartListener {

  private final IWindowListener windowListener = new IWindowListener() {

    public void windowOpened(final IWorkbenchWindow window) {
      window.getPartService().addPartListener(PartAdapter.this);
    }

    public void windowClosed(final IWorkbenchWindow window) {
      window.getPartService().removePartListener(PartAdapter.this);
    }

    public void windowActivated(final IWorkbenchWindow window) {
    }

    public void windowDeactivated(final IWorkbenchWindow window) {
    }
  };

  public void hook() {
    final IWorkbench workbench = PlatformUI.getWorkbench();
    workbench.addWindowListener(windowListener);
    for (final IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
      window.getPartService().addPartListener(this);
    }
  }

  public void unhook() {
    final IWorkbench workbench = PlatformUI.getWorkbench();
    workbench.removeWindowListener(windowListener);
    for (final IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
      window.getPartService().removePartListener(this);
    }
  }

  public void partActivated(final IWorkbenchPart part) {
  }

  public void partBroughtToTop(final IWorkbenchPart part) {
  }

  public void partClosed(final IWorkbenchPart part) {
  }

  public void partDeactivated(final IWorkbenchPart part) {
  }

  public void partOpened(final IWorkbenchPart part) {
  }
}
