/*
 * Shows a queryable object's columns in a five-column table, with text boxes for the object's
 * comment and the selected column's comment below it, plus a button that saves both comments.
 * setInput stores the object in a field and hands it to the table. The content provider then reads
 * columns from that field rather than from its argument, so the field must be set first. Row
 * selection changes refresh the column comment box before the event is passed on through
 * fireSelectionChanged. A toggle action switches name sorting on and off and keeps the current
 * selection.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.DataType;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.AbstractToggleAction;
import com.raldaro.toadext.ui.clipboard.ControlSelection;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.controls.BorderComposite;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;
import com.raldaro.toadext.util.OraUtil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class ViewColumnsViewer extends AbstractDetailViewer
{
	private final TableViewer viewer;
	/**
	 * Shared with the content provider, which reads columns from here instead of from its input
	 * argument.
	 */
	private IQueryable view;
	private final Text tabComment;
	private final Text colComment;

	public ViewColumnsViewer(Composite parent)
	{
		super(parent);

		Composite parent2 = getContentArea();
		parent2.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));

		SashForm sashForm = new SashForm(parent2, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Setting the orientation to vertical stacks the table above the comment area, split 70/30
		// by the weights set later.
		sashForm.setOrientation(SWT.VERTICAL);

		viewer = new TableViewer(sashForm, SWT.MULTI | SWT.FLAT);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.getTable().setHeaderVisible(true);

		TableColumn tc = new TableColumn(viewer.getTable(), SWT.LEFT);
		tc.setText("Column name                              ");

		tc = new TableColumn(viewer.getTable(), SWT.RIGHT);
		tc.setText("Data type");

		tc = new TableColumn(viewer.getTable(), SWT.LEFT);
		tc.setText("Size   ");

		tc = new TableColumn(viewer.getTable(), SWT.LEFT);
		tc.setText("Nullable");

		tc = new TableColumn(viewer.getTable(), SWT.LEFT);
		tc.setText("Comment");

		viewer.setLabelProvider(new SimpleTableLabelProvider()
		{
			@Override
			public String getColumnText(Object element, int columnIndex)
			{
				MColumn col = (MColumn) element;
				switch (columnIndex)
				{
				case 0:
					return col.getName();
				case 1:
				{
					// Types with an owning schema show as "schema.type" using the display form of
					// both parts; types without an owner show the bare type name.
					String type = col.getDataType().getType();
					IMSchema owner = col.getDataType().getOwner();
					if (owner != null)
						return owner.getDisplayName() + "." + OraUtil.makeDisplayName(type);
					return type;
				}
				case 2:
				{
					// Example: size 10, scale 2, unit "B" gives "10,2 Byte". A size of 0 leaves
					// the cell empty even if scale or unit are set, and any unit other than "B" is
					// shown as " Char".
					DataType type = col.getDataType();
					String tmp = "";
					if (type.getSize() > 0)
					{
						tmp += type.getSize();
						if (type.getScale() > 0)
							tmp += "," + type.getScale();
						if (type.getUnit() != null)
							tmp += (type.getUnit().equals("B") ? " Byte" : " Char");
					}
					return tmp;
				}
				case 3:
					// Nullable columns show a blank cell, so only NOT NULL columns are marked.
					return col.isNullable() ? "" : "Not null ";
				case 4:
					return col.getComment();
				}
				// Any index past the five defined columns gets an empty cell.
				return "";
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex)
			{
				switch (columnIndex)
				{
				case 0:
					// Only the name column carries an icon.
					return IconFactory.get(element);
				}
				return null;
			}
		});

		viewer.setContentProvider(new SimpleTableContentProvider()
		{
			@Override
			public Object[] getElements(Object input)
			{
				return view.getColumns().toArray();
			}
		});

		viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// An empty table clears the column comment. Otherwise the comment of the first
				// selected column is shown, and an empty selection leaves the box unchanged.
				if (viewer.getTable().getItemCount() == 0)
					colComment.setText("");
				else
					showColumnComment();
				fireSelectionChanged(event);
			}
		});

		Composite compBottom = new Composite(sashForm, SWT.FLAT);
		{
			// Two equal-width columns hold the labels in the first row and the two comment boxes
			// in the second, with the button after them.
			GridLayout grid = LayoutFactory.createGridLayout(2, 2, 8, 2, 2);
			grid.makeColumnsEqualWidth = true;
			compBottom.setLayout(grid);

			Label lbl = new Label(compBottom, SWT.NONE);
			lbl.setText("Table comment:");
			lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

			lbl = new Label(compBottom, SWT.NONE);
			lbl.setText("Column comment:");
			lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

			BorderComposite border1 = new BorderComposite(compBottom, false);
			border1.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

			tabComment = new Text(border1.getContentArea(), SWT.FLAT | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);

			BorderComposite border2 = new BorderComposite(compBottom, false);
			border2.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

			colComment = new Text(border2.getContentArea(), SWT.FLAT | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);

			Button btn = new Button(compBottom, SWT.PUSH);
			btn.setText("Save Comments");
			btn.setLayoutData(LayoutFactory.createGridData(94, SWT.RIGHT, SWT.BOTTOM, 2));
			btn.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// With no row selected, only the object comment is saved, and only when the
					// input is an IMView. With a row selected, the object comment goes to the
					// column's parent, which is cast to IMView, and then the column comment is
					// saved.
					MColumn col = (MColumn) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
					if (col == null)
					{
						if (view instanceof IMView)
							((IMView) view).modifyComment(tabComment.getText());
						return;
					}
					((IMView) col.getParent()).modifyComment(tabComment.getText());
					col.modifyComment(colComment.getText());
				}
			});
		}

		sashForm.setWeights(new int[] { 70, 30 });
		
		createActions();
	}
	
	@Override
	public String getTitle()
	{
		return "Columns";
	}

	private void showColumnComment()
	{
		// With several rows selected, only the first one's comment is shown.
		MColumn col = (MColumn) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (col != null)
			colComment.setText(col.getComment());
	}

	public void setInput(Object input)
	{
		// The field must be assigned before viewer.setInput, because the content provider reads
		// columns from it during that call.
		view = (IQueryable) input;
		viewer.setInput(view);
		ViewerUtil.packAllColumns(viewer.getTable(), -1);

		// A programmatic SWT selection fires no selection event, so the column comment is filled
		// in directly here.
		if (viewer.getTable().getItemCount() > 0)
		{
			viewer.getTable().setSelection(0);
			showColumnComment();
		}
		// A null input gives an empty object comment box.
		tabComment.setText(view == null ? "" : view.getComment());
		updateToolBar();
	}

	public Object getInput()
	{
		return view;
	}

	public IClipboardSelection getClipboardSelection()
	{
		// Copy follows keyboard focus: table rows first, then either comment box. Null means no
		// copyable control has focus.
		if (viewer.getControl().isFocusControl())
			return new ViewerSelection(viewer);
		
		if (tabComment.isFocusControl())
			return new ControlSelection(tabComment);
		
		if (colComment.isFocusControl())
			return new ControlSelection(colComment);

		return null;
	}

	private void createActions()
	{
		addSeparator();
		addAction(new SortColumnsAction());
	}

	@Override
	protected Viewer getViewer()
	{
		return viewer;
	}

	private class SortColumnsAction extends AbstractToggleAction
	{
		private SortColumnsAction()
		{
			super("sort", "Sort columns alphabetically", "Sort columns alphabetically");
		}

		@Override
		protected void execute() throws Exception
		{
			// When checked, rows are ordered by comparing column names with the sorter's default
			// comparison. When unchecked, the sorter is removed and rows return to the content
			// provider's order.
			if (isChecked())
			{
				// Sort the members of the table
				viewer.setSorter(new ViewerSorter()
				{
					@Override
					public int compare(Viewer viewer, Object e1, Object e2)
					{
						return super.compare(viewer, ((MColumn) e1).getName(), ((MColumn) e2).getName());
					}
				});
			} else
			{
				// Do not sort the table
				viewer.setSorter(null);
			}
			// The selection is saved before the refresh and restored afterwards with reveal, so
			// the selected rows stay selected and scrolled into view after reordering.
			ISelection selection = viewer.getSelection();
			viewer.refresh();
			viewer.setSelection(selection, true);
		}

	}
}
