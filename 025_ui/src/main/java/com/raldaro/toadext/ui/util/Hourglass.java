package com.raldaro.toadext.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Mouse busy indicator
 */
public final class Hourglass
{
	/** Waiting operation count */
	private static int waitCount = 0;


	/** Turn on mouse busy cursor */
	public static void on()
	{
		/* Must be running */
		if (!PlatformUI.isWorkbenchRunning())
			return;

		/* Must have work window */
		IWorkbenchWindow workbenchWindow = Hourglass.getWorkbenchWindow();
		if (workbenchWindow == null)
			return;

		/* Turn it on */
		if (waitCount++ == 0)
		{
			// Only the first of nested on() calls sets the cursor; later ones just count, so every
			// on() needs a matching off().
			Shell shell = workbenchWindow.getShell();
			shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		}
	}


	/** Get workbench window */
	private static IWorkbenchWindow getWorkbenchWindow()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}


	/** Turn off mouse busy cursor */
	public static void off()
	{
		/* Must be running */
		if (!PlatformUI.isWorkbenchRunning())
			return;

		/* Must have work window */
		IWorkbenchWindow workbenchWindow = Hourglass.getWorkbenchWindow();
		if (workbenchWindow == null)
		{
			/* No active window, so clear every window once the count drops */
			if (waitCount > 0 && --waitCount == 0)
			{
				// With no active window the shell that got the wait cursor is unknown, so every
				// window's cursor is reset once the count reaches zero.
				for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
					window.getShell().setCursor(null);
			}
			return;
		}

		/* Turn it off */
		if (--waitCount == 0)
		{
			// Only the last off() restores the cursor; null gives the shell its default cursor
			// back.
			Shell shell = workbenchWindow.getShell();
			shell.setCursor(null);
		}
	}


	/**
	 * Private constructor
	 */
	private Hourglass()
	{
		// Unused
	}
}
