package com.raldaro.toadext.ui.util;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Text font change listener
 */
public class TextFontChangeListener
implements IPropertyChangeListener
{
	/** Control to update */
	private final StyledText control;

	/** Font created for the control, or null if a shared font is used */
	private Font ownFont;


	/**
	 * Apply current text font to the control, disposing the previous own font.
	 */
	private void updateFont()
	{
		Font old = ownFont;
		Font font = getCurrentFont();
		// Only a font created here is remembered. The shared registry font must never be disposed
		// by this class.
		ownFont = (font != JFaceResources.getTextFont()) ? font : null;
		control.setFont(font);
		// The old font is disposed after the control switches away from it, so the control never
		// holds a disposed font.
		if ((old != null) && !old.isDisposed())
			old.dispose();
	}


	/**
	 * Get current text editor font.
	 */
	public static Font getCurrentFont()
	{
		IPreferenceStore store = EditorsUI.getPreferenceStore();
		Font font = null;

		// A default or missing preference keeps the shared registry font. Only a user-set value
		// creates a new Font, which the caller of this public method then owns. Call it on the UI
		// thread, because Display.getCurrent() is used.
		if ((store != null) && store.contains(JFaceResources.TEXT_FONT))
			if (!store.isDefault(JFaceResources.TEXT_FONT))
			{
				FontData data = PreferenceConverter.getFontData(store, JFaceResources.TEXT_FONT);
				if (data != null)
					font = new Font(Display.getCurrent(), data);
			}

		return (font != null)
				? font
				: JFaceResources.getTextFont();
	}


	/**
	 * Constructor
	 *
	 * @param control
	 */
	public TextFontChangeListener(StyledText control)
	{
		this.control = control;
		updateFont();
		// The registry listener is global; the dispose listener below removes it.
		JFaceResources.getFontRegistry().addListener(this);

		control.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				/* Remove global listeners */
				JFaceResources.getFontRegistry().removeListener(TextFontChangeListener.this);
				// Frees the font created for this control when the control goes away.
				if ((ownFont != null) && !ownFont.isDisposed())
					ownFont.dispose();
				ownFont = null;
				e.widget.removeDisposeListener(this);
			}
		});
	}


	/**
	 * Property change event from FontRegistry
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		/* We're interested in text font */
		if (event.getProperty().equals(JFaceResources.TEXT_FONT))
			updateFont();
	}
}
