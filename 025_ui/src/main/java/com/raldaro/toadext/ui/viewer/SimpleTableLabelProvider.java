/*
 * Base table label provider whose subclasses must supply only getColumnText. Every other method
 * returns null or false or does nothing, so the viewer falls back to no image and the default
 * colors and font. Listener registration is ignored, so no label change events are ever sent.
 */
package com.raldaro.toadext.ui.viewer;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Simple ITableLabelProvider with default colors, fonts and no images
 */
public abstract class SimpleTableLabelProvider
implements ITableLabelProvider, ITableColorProvider, ITableFontProvider
{
	/**
	 * @return no image by default
	 */
	@Override
	public Image getColumnImage(Object element, int i)
	{
		return null;
	}

	@Override
	public abstract String getColumnText(Object element, int i);


	/**
	 * No-op
	 */
	@Override
	public void addListener(ILabelProviderListener listener)
	{
		// No-op
	}


	/**
	 * No-op
	 */
	@Override
	public void dispose()
	{
		// No-op
	}


	/**
	 * Dummy function
	 */
	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		// False means no property change ever forces a relabel.
		return false;
	}


	/**
	 * No-op
	 */
	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		// No-op
	}


	/**
	 * Null keeps the table's default background; PropertiesViewer overrides this for column 0.
	 */
	@Override
	public Color getBackground(Object element, int i)
	{
		return null;
	}


	@Override
	public Color getForeground(Object element, int i)
	{
		return null;
	}


	@Override
	public Font getFont(Object element, int i)
	{
		return null;
	}
}
