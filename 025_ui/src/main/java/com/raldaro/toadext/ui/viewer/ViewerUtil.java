package com.raldaro.toadext.ui.viewer;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * JFace Viewer utility methods
 */
public final class ViewerUtil
{
	/**
	 * Private constructor
	 */
	private ViewerUtil()
	{
		// Unused
	}


	/**
	 * Pack all columns
	 *
	 * @param table
	 * @param minWidth to set for column 0, where:
	 *
	 *   = 0 : reset to 0 (hidden)
	 *	 > 0 : use if greater than column 0 width
	 *	 < 0 : use column 0 as is
	 */
	public static void packAllColumns(Table table, int minWidth)
	{
		// Turning redraw off avoids a repaint for each column. The finally block turns it back on
		// even if packing throws.
		table.setRedraw(false);
		try
		{
			/* Resize each column */
			for (int i = 0; i < table.getColumnCount(); i++)
				packColumn(table.getColumn(i));

			/* Minimum width for column 0? */
			TableColumn column = table.getColumn(0);
			// The table needs at least one column, or getColumn(0) throws. Any negative value
			// behaves like -1, because the Math.max below keeps the packed width.
			if (minWidth == 0)
				column.setWidth(0);
			else if (minWidth != -1)
				column.setWidth(Math.max(minWidth, column.getWidth()));
		}
		finally
		{
			table.setRedraw(true);
		}
	}


	/**
	 * Pack specified table column
	 *
	 * @param column to pack
	 */
	private static void packColumn(TableColumn column)
	{
		/* Do the usual thing and then... */
		column.pack();

		/* ...prevent column widening ad absurdum */
		if (column.getWidth() > 500)
			column.setWidth(500);
	}
}
