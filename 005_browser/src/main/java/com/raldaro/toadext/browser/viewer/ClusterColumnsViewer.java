/*
 * Shows a cluster in two stacked tables: the upper one lists the cluster's own columns with their
 * type and size, and the lower one lists the tables of the same schema that belong to this
 * cluster, with the columns each table clusters on. setInput fills both viewers from the cluster
 * and packs their columns, then refreshes the toolbar and notifies selection listeners. Only the
 * upper viewer forwards its selection, supplies clipboard content and is returned from getViewer.
 * The cluster field holds the current input, and the table filter reads it when it matches rather
 * than keeping a copy.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.DataType;
import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IModelFilter;
import com.raldaro.toadext.models.MClusterColumn;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.ModelSubCollection;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;
import com.raldaro.toadext.util.CommaSeparatedList;
import com.raldaro.toadext.util.OraUtil;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

public class ClusterColumnsViewer extends AbstractDetailViewer {
	private final TableViewer columnsViewer;
	private final TableViewer tablesViewer;
	/**
	 * Current input, or null after setInput(null); read by getInput and by the table filter built
	 * in setInput.
	 */
	private IMCluster cluster;
	
	public ClusterColumnsViewer(Composite parent) {
		super(parent);
		
		Composite area = getContentArea();
		area.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		
		// The vertical sash places the columns table above the tables list; its weights are set at
		// the end of the constructor, once both child tables exist, because SashForm needs one
		// weight per child.
		SashForm sashForm = new SashForm(area, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		columnsViewer = new TableViewer(sashForm, SWT.MULTI | SWT.FLAT);
		columnsViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		columnsViewer.getTable().setHeaderVisible(true);

		TableColumn col = new TableColumn(columnsViewer.getTable(), SWT.LEFT);
		col.setText("Column name                              ");
		col = new TableColumn(columnsViewer.getTable(), SWT.RIGHT);
		col.setText("Data type");
		col = new TableColumn(columnsViewer.getTable(), SWT.LEFT);
		col.setText("Size   ");
		
		// Selection in the columns table is re-fired as this viewer's own selection event; the
		// tables list has no such listener, so its selection is not reported.
		columnsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				fireSelectionChanged(event);
			}
		});
		columnsViewer.setLabelProvider(new SimpleTableLabelProvider() {
			@Override
			public String getColumnText(Object object, int column) {
				MClusterColumn cc = (MClusterColumn)object;
				
				switch (column) {
				case 0:
					return cc.getName();
				// A type with an owning schema is shown qualified, e.g. owner display name X and
				// type T give "X." followed by the display form of T; a type with no owner shows
				// its raw name.
				case 1: {
					String typeName = cc.getDataType().getType();
					IMSchema typeOwner = cc.getDataType().getOwner();
					if (typeOwner != null)
						return typeOwner.getDisplayName() + "." + OraUtil.makeDisplayName(typeName);
					return typeName;
				}
				// Size is empty unless the size is positive, and the scale is appended only when
				// it is positive too: size 10 and scale 2 give "10,2", size 10 and scale 0 give
				// "10", and size 0 with scale 2 gives "".
				case 2: {
					String size = "";
					DataType dt = cc.getDataType();
					if (dt.getSize() > 0) {
						size += dt.getSize();
						if (dt.getScale() > 0)
							size += "," + dt.getScale();
					}
					return size; 
				}
				}
				// Any column index past the three defined columns gets empty text.
				return "";
			}

			@Override
			public Image getColumnImage(Object object, int column) {
				if (column == 0)
					return IconFactory.get(object);
				return null;
			}
		});
		columnsViewer.setContentProvider(new ModelCollectionContentProvider(columnsViewer));

		tablesViewer = new TableViewer(sashForm, SWT.MULTI | SWT.FLAT);
		tablesViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		tablesViewer.getTable().setHeaderVisible(true);

		col = new TableColumn(tablesViewer.getTable(), SWT.LEFT);
		col.setText("Table                              ");
		col = new TableColumn(tablesViewer.getTable(), SWT.LEFT);
		col.setText("Columns");

		tablesViewer.setLabelProvider(new SimpleTableLabelProvider() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				IMTable dbo = (IMTable)element;
				
				switch (columnIndex) {
				case 0:
					return dbo.getName();
				case 1: {
					// Joins the names of the table's clustered columns in the order
					// getClusteredColumns returns them.
					CommaSeparatedList list = new CommaSeparatedList(false);
					for (MColumn column : dbo.getClusteredColumns())
						list.append(column.getName());
					return list.toString();
				}
				}
				return "";
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				if (columnIndex == 0)
					return IconFactory.get(element);
				return null;
			}
		});
		tablesViewer.setContentProvider(new ModelCollectionContentProvider(tablesViewer));

		// The weights are relative, so the columns table gets 30 percent of the height and the
		// tables list 70 percent.
		sashForm.setWeights(new int[] { 30, 70 });
	}

	public String getTitle() {
		return "Columns";
	}

	/**
	 * Both branches end by refreshing the toolbar and firing a selection event with the columns
	 * table's current selection, so listeners hear of the change even when the input is cleared.
	 */
	public void setInput(Object dbo) {
		if (dbo == null) {
			columnsViewer.setInput(null);
			cluster = null;
		}
		else {
			// There is no type check, so a non-null argument that is not an IMCluster throws
			// ClassCastException.
			cluster = (IMCluster)dbo;

			columnsViewer.setInput(cluster.getColumns());
			ViewerUtil.packAllColumns(columnsViewer.getTable(), -1);

			// Keeps a table only if its getCluster() is the very same object as the current
			// cluster (identity, not equals).
			IModelFilter<IMTable> tableFilter = new IModelFilter<IMTable>() {
				public boolean matches(IMTable dbo) {
					if (dbo.getCluster() == cluster)
						return true;
					return false;
				}
			};
			// The sub-collection applies the filter to the full table collection of the cluster's
			// schema, so only tables of that schema can appear.
			tablesViewer.setInput(new ModelSubCollection(cluster.getSchema().getTables(), tableFilter));
			ViewerUtil.packAllColumns(tablesViewer.getTable(), -1);
		}
		
		updateToolBar();
		fireSelectionChanged(new SelectionChangedEvent(this, columnsViewer.getSelection()));
	}

	public Object getInput() {
		return cluster;
	}

	/**
	 * Clipboard content comes only from the columns table, and only while it has keyboard focus;
	 * in every other case, including focus on the tables list, this returns null.
	 */
	public IClipboardSelection getClipboardSelection() {
		if (columnsViewer.getControl().isFocusControl())
			return new ViewerSelection(columnsViewer);
		return null;
	}

	@Override
	protected Viewer getViewer() {
		return columnsViewer;
	}
}
