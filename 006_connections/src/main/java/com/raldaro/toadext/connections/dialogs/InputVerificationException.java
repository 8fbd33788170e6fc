/*
 * Checked exception carrying a validation message and, optionally, the SWT control whose input
 * failed, so a caller can point the user at that field.
 */
package com.raldaro.toadext.connections.dialogs;

import org.eclipse.swt.widgets.Control;

public class InputVerificationException extends Exception
{
	private static final long serialVersionUID = 5419580276266852817L;
	private Control control;

	public InputVerificationException(String message)
	{
		super(message);
	}

	public InputVerificationException(String message, Control control)
	{
		super(message);
		this.control = control;
	}

	/**
	 * Null when the exception was built with the message-only constructor.
	 */
	public Control getControl()
	{
		return control;
	}
}
