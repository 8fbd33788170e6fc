package com.raldaro.toadext.ui.viewer;

import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.IconFactory;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Viewer for displaying IDataset data
 */
public class DatasetViewer
extends TableViewer
{
	/**
	 * Constructor
	 *
	 * @param parent
	 * @param style
	 */
	public DatasetViewer(Composite parent, int style)
	{
		super(parent, style);

		/* Format table */
		getTable().setHeaderVisible(true);

		/* Hidden first column */
		TableColumn column = new TableColumn(getTable(), SWT.LEFT);
		// Column 0 stays zero width and cannot be resized. packAllColumns with 0 keeps it hidden
		// after each refresh.
		column.setWidth(0);
		column.setResizable(false);

		setLabelProvider(new SimpleTableLabelProvider()
		{
			/**
			 * Value of i-th cell in specified row (element), where k is column number:
			 *
			 * 2k + 0 - Image, or null
			 * 2k + 1 - Value, or null
			 */
			@Override
			public Image getColumnImage(Object element, int i)
			{
				Object[] row = (Object[])element;
				// Each row holds two slots per table column, the image at 2i and the value at
				// 2i+1. Slots 0 and 1 belong to the hidden column and stay null.
				return (Image)row[i * 2];
			}

			@Override
			public String getColumnText(Object element, int i)
			{
				Object[] row = (Object[])element;
				Object value = row[(i * 2) + 1];

				return (value != null) ? value.toString() : "";
			}
		});

		setContentProvider(new SimpleTableContentProvider()
		{
			/** Column data */
			private Object[] data;


			/**
			 * Return columns data
			 */
			@Override
			public Object[] getElements(Object element)
			{
				return data;
			}


			/**
			 * Input changed.
			 *
			 * Creates columns and builds column data.
			 */
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
				/* Get dataset */
				Table table = (Table)viewer.getControl();
				IDataset ds = (IDataset)newInput;

				/* Clear existing columns */
				table.clearAll();
				// Removes every column except the hidden column 0.
				while (table.getColumnCount() > 1)
					table.getColumn(1).dispose();

				/* No dataset? */
				if (ds == null)
					data = new Object[0];
				else
				{
					/* Create columns */
					createColumns(table, ds);

					/* Get column data */
					data = getColumnData(ds);
				}
			}


			/**
			 * Create columns
			 *
			 * @param table to hold columns
			 * @param ds being displayed
			 */
			private void createColumns(Table table, IDataset ds)
			{
				/* Total columns */
				int columns = ds.getColumnCount();

				/* Create columns */
				for (int i = 0; i < columns; i++)
				{
					/* Is this a number column? */
					boolean isNumber = (ds.getColumn(i).dataType == Types.NUMERIC);

					/* Is this an icon pseudo column? */
					String name = ds.getColumn(i).name;
					// A column named with the ICON_ prefix gets no table column of its own. Its
					// value supplies the image for the next non-icon column.
					String icon = "ICON_";
					if (name.startsWith(icon))
						continue;

					/* Create table column */
					TableColumn tableColumn = new TableColumn(table,
					        isNumber
					        	? SWT.RIGHT
					        	: SWT.LEFT);
					// Only the NUMERIC type is right-aligned; INTEGER, DECIMAL and the other
					// numeric types stay left-aligned. Column names must not be null, or
					// startsWith above throws.
					tableColumn.setText(name);
				}
			}


			/**
			 * Return Object array holding column values
			 *
			 * @param ds
			 * @return Object array
			 */
			private Object[] getColumnData(IDataset ds)
			{
				/* Total columns */
				int columns = ds.getColumnCount();

				/* Column values array */
				List<Object[]> rows = new ArrayList<Object[]>();

				/* Each row */
				while (ds.next())
				{
					/* Array to hold row values */
					Object[] rowValues = new Object[(columns + 1) * 2];

					/* Each column */
					int j = 2;
					// The array size counts the hidden column, so an icon column at the end still
					// has a slot. With columns ICON_A and NAME, the image goes to slot 2, NAME's
					// value goes to slot 3, and j becomes 4.
					for (int i = 0; i < columns; i++)
					{
						/* Is this an icon pseudo column? */
						String name = ds.getColumn(i).name;
						String icon = "ICON_";
						if (name.startsWith(icon))
							rowValues[j] = IconFactory.getImage(ds.getString(i));
						else
						{
							// Reading rows advances the dataset cursor. Setting the same dataset
							// again starts from wherever the cursor was left.
							rowValues[j + 1] = ds.get(i);
							j += 2;
						}
					}

					/* Save row */
					rows.add(rowValues);
				}

				/* Return rows */
				return rows.toArray();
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
		// Packing happens after every refresh. The argument 0 resets the hidden column 0 to zero
		// width.
		ViewerUtil.packAllColumns(getTable(), 0);
	}
}
