package com.raldaro.toadext.ui.util;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Display;

/**
 * GUI layout and color utility methods
 */
public final class LayoutFactory
{
    /**
     * Private constructor
     */
    private LayoutFactory()
    {
        // Unused
    }


    /**
     * Create GridLayout
     *
     * @param columns
     * @param vertSpacing
     * @param horizSpacing
     * @param marginWidth
     * @param marginHeight
     * @return GridLayout
     */
    public static GridLayout createGridLayout(int columns, int vertSpacing, int horizSpacing, int marginWidth,
			int marginHeight)
    {
		/* Create */
		GridLayout gl = new GridLayout(columns, false);
        // The false argument lets columns have different widths; margins here apply equally to
        // both sides.
        gl.verticalSpacing = vertSpacing;
        gl.horizontalSpacing = horizSpacing;
        gl.marginWidth = marginWidth;
        gl.marginHeight = marginHeight;
        return gl;
    }


    /**
     * Create GridLayout
     *
     * @param columns
     * @param vertSpacing
     * @param horizSpacing
     * @param marginLeft
     * @param marginTop
     * @param marginRight
     * @param marginBottom
     * @return GridLayout
     */
    public static GridLayout createGridLayout(int columns, int vertSpacing, int horizSpacing, int marginLeft,
			int marginTop, int marginRight, int marginBottom)
    {
		/* Create */
		GridLayout gl = new GridLayout(columns, false);
        gl.verticalSpacing = vertSpacing;
        gl.horizontalSpacing = horizSpacing;
        // SWT adds marginWidth to marginLeft and marginRight, and marginHeight to marginTop and
        // marginBottom. They are zeroed so only the four side values count. With the default
        // marginWidth of 5 and marginLeft 3, the left edge would be 8 pixels instead of 3.
        gl.marginWidth = 0;
        gl.marginHeight = 0;

        /* Margins */
        gl.marginLeft = marginLeft;
        gl.marginTop = marginTop;
        gl.marginRight = marginRight;
        gl.marginBottom = marginBottom;

        /* Return GridLayout */
        return gl;
    }


    /**
     * Create FillLayout
     *
     * @param type
     * @param marginWidth
     * @param marginHeight
     * @param spacing
     * @return FillLayout
     */
    public static FillLayout createFillLayout(int type, int marginWidth, int marginHeight, int spacing)
    {
		/* Create */
		FillLayout layout = new FillLayout(type);
        // The type is SWT.HORIZONTAL or SWT.VERTICAL and sets the direction in which children are
        // laid out and spaced.
        layout.marginHeight = marginHeight;
        layout.marginWidth = marginWidth;
        layout.spacing = spacing;

        /* Return FillLayout */
        return layout;
    }


    /**
     * Create RowLayout
     *
     * @param type
     * @param marginWidth
     * @param marginHeight
     * @param spacing
     * @return RowLayout
     */
    public static RowLayout createRowLayout(int type, int marginWidth, int marginHeight, int spacing)
    {
		/* Create */
		RowLayout layout = new RowLayout(type);
        // RowLayout gives each side margin a nonzero default and adds it to marginWidth or
        // marginHeight. The sides are zeroed so the total margin equals the given width and
        // height.
        layout.marginBottom = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginHeight = marginHeight;
        layout.marginWidth = marginWidth;
        layout.spacing = spacing;

        /* Return RowLayout */
        return layout;
    }


    /**
     * Create StackLayout
     *
     * @param marginWidth
     * @param marginHeight
     * @return StackLayout
     */
    public static StackLayout createStackLayout(int marginWidth, int marginHeight)
    {
		/* Create */
		StackLayout layout = new StackLayout();
        layout.marginHeight = marginHeight;
        layout.marginWidth = marginWidth;

        /* Return StackLayout */
        return layout;
    }


    /**
     * Create GridData
     *
     * @param widthHint
     * @param hAlignment
     * @param vAlignment
     * @param span
     * @return GridData
     */
    public static GridData createGridData(int widthHint, int hAlignment, int vAlignment, int span)
    {
		/* Create */
		GridData gd = new GridData(hAlignment, vAlignment, false, false);
        // Neither direction grabs extra space. A widthHint of SWT.DEFAULT leaves the preferred
        // width in place.
        gd.widthHint = widthHint;
        gd.horizontalSpan = span;

        /* Return GridData */
        return gd;
    }


    /**
     * Get color by ID
     *
     * @param id
     * @return Color
     */
    public static Color getColor(int id)
    {
		// Display.getCurrent() is null off the UI thread, so call this only there. System colors
		// belong to the display and must not be disposed.
		return Display.getCurrent().getSystemColor(id);
    }
}
