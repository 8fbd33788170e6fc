/*
 * Shows one dataset row as a two-column table of parameter names and values, with one table row
 * per dataset column. On input change, the content provider advances the dataset once and turns
 * each column into a name/value pair. The label provider reads that pair by column index and
 * shades the name column. A refresh packs the columns and leaves column 0 at its packed width.
 */
package com.raldaro.toadext.ui.viewer;

import com.raldaro.toadext.sql.dataset.DatasetColumn;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dataset properties viewer
 */
public class PropertiesViewer
extends TableViewer
{
	/**
	 * Constructor
	 *
	 * @param parent
	 * @param style
	 */
	public PropertiesViewer(Composite parent, int style)
	{
		super(parent, style);

		/* Create columns */
		Table table = getTable();
		new TableColumn(table, SWT.LEFT).setText("Parameter");
		new TableColumn(table, SWT.LEFT).setText("Value");

		/* Format table */
		table.setHeaderVisible(true);

		setLabelProvider(new SimpleTableLabelProvider()
		{
			/** ID color */
			private final Color colorID = new Color(Display.getDefault(), 247, 247, 247);


			@Override
			public String getColumnText(Object element, int i)
			{
				/* Get value */
				Object[] o = (Object[])element;
				// Each element is a String[] {name, value}, so index 0 is the name and index 1 is
				// the value.
				Object value = o[i];

				return (value != null)
						? value.toString().trim()
						: "";
			}


			@Override
			public Color getBackground(Object element, int i)
			{
				/* Use ID color for parameter name */
				if (i == 0)
					return colorID;

				return super.getBackground(element, i);
			}


			/**
			 * Clean up
			 */
			@Override
			public void dispose()
			{
				// Frees the shading color created with this provider when the viewer disposes the
				// label provider.
				colorID.dispose();
			}
		});


		setContentProvider(new SimpleTableContentProvider()
		{
			/** Data array */
			private final List<Object[]> data = new ArrayList<Object[]>();


			/**
			 * Return array
			 */
			@Override
			public Object[] getElements(Object element)
			{
				// toArray returns a new array on each call, so the viewer never holds the live
				// list.
				return data.toArray();
			}


			/**
			 * Generate data array for input dataset
			 */
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
				/* Clear array */
				data.clear();

				/* Add each field */
				if (newInput != null)
				{
					IDataset ds = (IDataset)newInput;
					// next is called once, so only one row is shown. If it returns false, the
					// table stays empty.
					if (ds.next())
					{
						List<DatasetColumn> columns = ds.getColumns();
						for (int i = 0; i < columns.size(); i++)
						{
							// Underscores become spaces before the name goes to Str.initcap.
							String name = Str.initcap(columns.get(i).name.replace('_', ' '), true);
							String value = ds.toString(ds.getRow(), i);
							data.add(new String[] { name, value });
						}
					}
				}
			}
		});
	}


	/**
	 * Refresh and pack columns
	 */
	@Override
	protected void internalRefresh(Object element, boolean updateLabels)
	{
		super.internalRefresh(element, updateLabels);
		// -1 tells packAllColumns to keep column 0 as packed, capped at 500 like the other
		// columns.
		ViewerUtil.packAllColumns(getTable(), -1);
	}
}
