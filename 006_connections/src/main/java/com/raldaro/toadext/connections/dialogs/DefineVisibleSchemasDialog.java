/*
 * Dialog that lets the user choose which of a connection's schemas are visible. A checkbox table
 * lists every schema by name, sorted, with the currently visible ones pre-checked, and two buttons
 * check or clear all rows. On OK, the checked names plus the default schema's name are written
 * back to the connection as a sorted array.
 */
package com.raldaro.toadext.connections.dialogs;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class DefineVisibleSchemasDialog extends Dialog
{
	private final IMConnection cn;
	private CheckboxTableViewer viewer;

	public DefineVisibleSchemasDialog(Shell shell, IMConnection cn)
	{
		super(shell);
		this.cn = cn;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Define schema filter");
		shell.setImage(IconFactory.getImage("properties"));
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		Composite retValue = (Composite) super.createButtonBar(parent);
		retValue.setLayout(LayoutFactory.createGridLayout(2, 5, 5, 4, 1,
				4, 4));
		return retValue;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));

		Group grpLookAndFeel = new Group(composite, SWT.NONE);
		grpLookAndFeel.setLayout(LayoutFactory.createGridLayout(2, 5, 10, 5, 5));
		grpLookAndFeel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		grpLookAndFeel.setText("Select visible schemas:");

		Table table = new Table(grpLookAndFeel, SWT.CHECK | SWT.BORDER);
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		viewer = new CheckboxTableViewer(table);
		// The content provider ignores the viewer input and reads the connection's current schema
		// list each time elements are requested.
		viewer.setContentProvider(new SimpleTableContentProvider()
		{
			public Object[] getElements(Object inputElement)
			{
				return cn.getSchemas().toArray();
			}
		});
		viewer.setLabelProvider(new SimpleTableLabelProvider()
		{
			public String getColumnText(Object element, int columnIndex)
			{
				return ((IMSchema) element).getName();
			}
		});
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spanning two rows puts the table in the left column of the two-column group, with both
		// buttons stacked beside it in the right column.
		gd_table.verticalSpan = 2;
		gd_table.heightHint = 220;
		gd_table.widthHint = 180;
		table.setLayoutData(gd_table);

		Button btnSelectAll = new Button(grpLookAndFeel, SWT.PUSH);
		btnSelectAll.setText("Select All");
		btnSelectAll.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btnSelectAll.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				viewer.setAllChecked(true);
			}
		});

		Button btnSelectNone = new Button(grpLookAndFeel, SWT.PUSH);
		btnSelectNone.setText("  Select None  ");
		btnSelectNone.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btnSelectNone.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				viewer.setAllChecked(false);
			}
		});

		// on create initialization
		viewer.setSorter(new ViewerSorter());
		// The sorter orders rows by their label text, which is the schema name.
		viewer.setInput(cn);
		// Checking must follow setInput because it can only mark rows that already exist; visible
		// schemas are matched to rows by element equality.
		viewer.setCheckedElements(cn.getVisibleSchemas().toArray());

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed()
	{
		// Schema names are stored rather than schema objects, and the set removes duplicates.
		HashSet<String> schemas = new HashSet<String>();
		for (Object schema : viewer.getCheckedElements())
		{
			schemas.add(((IMSchema) schema).getName());
		}
		// The default schema is always added, so it stays visible even when unchecked. Example:
		// checked HR and SCOTT with default SCOTT gives the sorted array [HR, SCOTT].
		schemas.add(cn.getDefaultSchema().getName());
		String[] arr = schemas.toArray(new String[schemas.size()]);
		Arrays.sort(arr);
		cn.setVisibleSchemaNames(arr);

		super.okPressed();
	}

}
