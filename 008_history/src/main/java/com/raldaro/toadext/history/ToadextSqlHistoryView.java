/*
 * Shows the SQL history as a tree: each root is a connection UUID, and its children are that
 * connection's history items, in four columns. Below it is a read-only source viewer, and above it
 * is a filter field. init must run before createPartControl because it fetches both services and
 * registers the history listener. createPartControl builds the widgets and sets the history
 * service as input. History changes are replayed on the UI thread as refreshes. Drag and the
 * clipboard adapter both export the raw SQL source of selected items.
 */
package com.raldaro.toadext.history;

import com.raldaro.toadext.history.services.ISqlHistoryService;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.clipboard.AbstractClipboardSelection;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.controls.SelectTextListener;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.util.Str;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * This Class defines the history view for sql history.
 */
public class ToadextSqlHistoryView extends ViewPart {

	/** The content provider */
	private final ITreeContentProvider myContentProvider = new ITreeContentProvider() {

		// Grouping of items by connection, rebuilt by getElements and only read by getChildren, so
		// it is null until the viewer first asks for the roots.
		private Map<UUID, List<SqlHistoryItem>> connectionEntries;
		
		/**
		 * {@inheritDoc}
		 */
		public void dispose() {
			// no action
		}

		/**
		 * {@inheritDoc}
		 */
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			// no action
		}

		/**
		 * {@inheritDoc}
		 */
		public Object[] getElements(final Object inputElement) {
			// Rebuilt on every refresh. Items whose connection the connection service no longer
			// returns are dropped, so their whole group disappears. Example: items A and B on
			// known connection X, and C on unknown connection Y, give one root X with children A
			// and B.
			connectionEntries = new HashMap<>();
			for (final SqlHistoryItem item : sqlHistoryService.getItems()) {
				List<SqlHistoryItem> entries = connectionEntries.get(item.getUUID());
				if (connectionService.getConnection(item.getUUID()) != null) {
					if (entries == null) {
						entries = new ArrayList<>();
						connectionEntries.put(item.getUUID(), entries);
					}
					entries.add(item);
				}
			}
			// Roots are the UUID keys; their display order is left to the sorter.
			return connectionEntries.keySet().toArray();
		}

		/**
		 * {@inheritDoc}
		 */
		public Object[] getChildren(final Object parentElement) {
			// Relies on the map from the latest getElements call. A parent that is not in it
			// yields an empty array rather than null.
			final List<SqlHistoryItem> sqlEntries = connectionEntries.get(parentElement);
			if (sqlEntries == null) {
				return new Object[0];
			}
			return sqlEntries.toArray();
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getParent(final Object element) {
			// Items hang under their connection UUID; UUIDs are roots and have no parent.
			if (element instanceof SqlHistoryItem) {
				return ((SqlHistoryItem) element).getUUID();
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean hasChildren(final Object element) {
			// Every root reports children, even when the filter later hides all of them.
			return element instanceof UUID;
		}
		
	};
	
	
	
	/**
	 * Roots are always ordered by connection display name ascending. Items are ordered by
	 * connection display name first, then by the chosen column, negated when descending. The
	 * defaults of column 2, descending, put the newest statements first.
	 */
	private static class HistorySorter extends ViewerSorter {
		private boolean descending = true; 
		private int column = 2; // time
		private final IConnectionService connectionService;
		
		HistorySorter(final IConnectionService connectionService) {
			this.connectionService = connectionService;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(final Viewer viewer, final Object o1, final Object o2) {
			// Siblings are of one kind, so when the first element is a UUID the second is treated
			// as one too.
			if (o1 instanceof UUID) {
				final IMConnection thisConn = connectionService.getConnection((UUID) o1);
				final IMConnection thatConn = connectionService.getConnection((UUID) o2);
				return thisConn.getDisplayName().compareTo(thatConn.getDisplayName());
			}
			final SqlHistoryItem entry1 = (SqlHistoryItem) o1;
			final SqlHistoryItem entry2 = (SqlHistoryItem) o2;
			
			final IMConnection thisConn = connectionService.getConnection(entry1.getUUID());
			final IMConnection thatConn = connectionService.getConnection(entry2.getUUID());
			// Siblings under one root share a connection, so this is zero there and the column
			// comparison decides.
			final int byConnection = thisConn.getDisplayName().compareTo(thatConn.getDisplayName()); 
			if (byConnection != 0) { return byConnection; }
			
			
			switch (column) {
			case 0: return entry1.getSqlSource().compareTo(entry2.getSqlSource()) * (descending ? -1 : 1);
			case 1: return entry1.getSchemaName().compareTo(entry2.getSchemaName()) * (descending ? -1 : 1);
			case 2: return entry1.getTimestamp().compareTo(entry2.getTimestamp()) * (descending ? -1 : 1);
			// Count order by difference; e.g. counts 5 and 3 give 2, and descending turns it into
			// -2, so 5 comes first.
			case 3: return (entry1.getExecutions() - entry2.getExecutions()) * (descending ? -1 : 1);
			}
			// Reached only when the column is outside 0 to 3.
			throw new IllegalArgumentException();	
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void sort(final Viewer viewer, final Object[] elements) {
			super.sort(viewer, elements);
			final Tree tree = (Tree) viewer.getControl();
			// After each sort the header indicator is set to the current column and direction, so
			// the arrow follows clicks.
			tree.setSortColumn(tree.getColumn(column));
			tree.setSortDirection(descending ? SWT.UP : SWT.DOWN);  
		}

		/**
		 * Sets the sort column but toggles the ascending/descending on the same column.
		 * @param column the column 
		 */
		void setSortColumn(final int column) {
			// Clicking the current column flips direction; clicking another column selects it
			// ascending. Example: Date while on Date descending becomes Date ascending; then Count
			// becomes Count ascending.
			if (this.column == column) {
				descending = !descending;
			} else {
				descending = false;
				this.column = column;
			}
		}
	}



	/** The tree viewer */
	private TreeViewer viewer;

		
	/**
	 * The label provider.
	 * @see SimpleTableLabelProvider
	 */
	private final SimpleTableLabelProvider myLabelProvider = new SimpleTableLabelProvider() {
		// Bold font for root rows, created lazily on first request and released in dispose.
		private Font font;
		private final DateFormat formatter = DateFormat.getDateTimeInstance();
		
		/**
		 * {@inheritDoc}
		 */
		public String getColumnText(final Object element, final int columnIndex) {
			// Roots show only the connection display name, in the first column; other cells are
			// empty.
			if (element instanceof UUID) {
				if (columnIndex == 0) {
					final IMConnection connection = connectionService.getConnection((UUID) element);
					return connection.getDisplayName();
				}
				return "";
			}
			final SqlHistoryItem entry = (SqlHistoryItem) element;
			switch (columnIndex) {
			// The tree shows the whitespace-collapsed source, while the source viewer below shows
			// the raw text.
			case 0 : return entry.getNormalizedSource();
			case 1 : return entry.getSchemaName();
			case 2 : return formatter.format(entry.getTimestamp());
			case 3 : return Integer.toString(entry.getExecutions());
			}
			// Any column beyond the four defined gets no text.
			return null;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Image getColumnImage(final Object element, final int columnIndex) {
			if (columnIndex == 0) {
				// The icon key is the status name plus a "-pinned" suffix; e.g. a failed pinned
				// item uses "faulty-pinned". Unknown status values fall through to the succeeds
				// icon.
				String image;
				if (element instanceof UUID) {
					image = "tree"; 
				} else {
					final SqlHistoryItem entry = (SqlHistoryItem) element;
					switch (entry.getStatus()) {
					case SqlHistoryItem.RUNNING : image        = "running"; break;
					case SqlHistoryItem.FAILED  : image        = "faulty"; break;
					case SqlHistoryItem.SUCCEEDS : 
					default                    : image =  "succeeds";
				}
					if (entry.isPinned()) {
						image += "-pinned"; 
					}
				}
				return IconFactory.getImage(image);
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public Font getFont(final Object element, final int columnIndex) {
			if (element instanceof UUID && columnIndex == 0) {
				if (font == null) {
					// Copies the tree's current font description and only changes its style to
					// bold.
					final FontData fontData = viewer.getTree().getFont().getFontData()[0];
					fontData.setStyle(SWT.BOLD);
					font = new Font(viewer.getControl().getDisplay(), fontData);
				}
				return font;
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public void dispose() {
			// SWT fonts are operating-system resources and must be released explicitly.
			if (font != null) {
				font.dispose();
			}
		}
	};


	
	/**
	 * selection listener for sorting.
	 * @see HistorySorter
	 */
	private final SelectionListener columnSelectionListener = new SelectionAdapter() {
		public void widgetSelected(final SelectionEvent e) {
			// Finds the clicked column's index by identity and hands it to the sorter; the refresh
			// re-sorts with the new setting.
			final TreeColumn column = (TreeColumn) e.getSource();
			for (int i = 0; i < viewer.getTree().getColumnCount(); i++) {
				if (viewer.getTree().getColumn(i) == column) {
					((HistorySorter) viewer.getSorter()).setSortColumn(i);
					viewer.refresh();
					return;
				}
			}
		}
	};
	
	
	


	/** The pattern to search the sql string. */
	private String filterPattern = "";
	
	/** The connection service. */
	private IConnectionService connectionService;
	
	/** The sql history service. */
	private ISqlHistoryService sqlHistoryService;
	
	/**
	 * Instantiates a new toadext SQL history view.
	 */
	public ToadextSqlHistoryView() {
	}


	
	/**
	 * The filter to use for the SQL history items.
	 * @see ViewerFilter
	 */
	private class EntryFilter extends ViewerFilter {
		/**
		 * Roots always pass, so groups stay visible. Items pass when their upper-cased normalized
		 * source matches the filter pattern with "*" appended; both sides are upper-case, since
		 * the pattern is stored that way when typed.
		 */
		public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
			if (element instanceof UUID) {
				return true;
			}
			final SqlHistoryItem  entry = (SqlHistoryItem) element;
			return Str.wildcardMatch(entry.getNormalizedSource().toUpperCase(), filterPattern + "*");
		}
	}


	

	/**
	 * {@inheritDoc}
	 */
	public void createPartControl(final Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.raldaro.toadext.doc.sql_recall");
		final Composite parentComposite = new Composite(parent, SWT.FLAT);		
		parentComposite.setLayout(LayoutFactory.createGridLayout(2, 3, 0, 0, 3, 0, 0));

		// Filter input
		final Label label = new Label(parentComposite, SWT.NONE);
		label.setText(" Filter: ");
		final Text text = new Text(parentComposite, SWT.SEARCH);
		text.setLayoutData(new GridData(300, SWT.DEFAULT));
		text.addFocusListener(SelectTextListener.instance);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				// Every keystroke stores the upper-cased text and re-runs the filter.
				filterPattern = ((Text) e.getSource()).getText().toUpperCase();
				viewer.refresh();
			}
		});
		
		// Tree viewer
		final SashForm sashForm = new SashForm(parentComposite, SWT.VERTICAL);
		final GridData gd_sashForm = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd_sashForm.horizontalSpan = 2;
		sashForm.setLayoutData(gd_sashForm);
		
		// Multiple selection lets the clipboard adapter collect several statements.
		viewer = new TreeViewer(sashForm, SWT.MULTI | SWT.FULL_SELECTION);
		final Tree tree = viewer.getTree();
		
		// statement viewer
		final PlSqlSourceViewer editor = new PlSqlSourceViewer(sashForm, false, false, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL, null);
		
		// listener to update source viewer
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// Empty selections or root rows clear the source viewer; with several items
				// selected only the first is shown.
				if (selection.isEmpty() || !(selection.getFirstElement() instanceof SqlHistoryItem)) {
					editor.setConnection(null);
					editor.setText("");
					return;
				}
				final SqlHistoryItem entry = (SqlHistoryItem) selection.getFirstElement();
				final IMConnection connection = connectionService.getConnection(entry.getUUID());
				editor.setConnection(connection);
				editor.setText(entry.getSqlSource());
			}
		});
		
		addDragSupport(tree);
		// The tree gets 70 percent of the height and the source viewer 30.
		sashForm.setWeights(new int[] {70, 30});
		
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent e) {
				// Down arrow leaves the filter for the next control and selects the first row if
				// nothing is selected, so the list can be browsed from the keyboard.
				if (e.keyCode == SWT.ARROW_DOWN) {
					((Control) e.widget).traverse(SWT.TRAVERSE_TAB_NEXT);
					if (tree.getItemCount() > 0 && tree.getSelectionCount() == 0) {
						tree.setSelection(tree.getItem(0));
					}
				}
			}
		});

		final TreeColumn col1 = new TreeColumn(tree, SWT.LEFT);
		col1.setText("Statement");
		
		final TreeColumn col2 = new TreeColumn(tree, SWT.LEFT);
		col2.setText("Schema");
		
		final TreeColumn col3 = new TreeColumn(tree, SWT.LEFT);
		col3.setText("Date");
		
		final TreeColumn col4 = new TreeColumn(tree, SWT.RIGHT);
		col4.setText("Count");
	
		// Users cannot resize columns; widths come only from packColumns on each resize.
		for (int i = 0; i < tree.getColumnCount(); i++) {
			final TreeColumn column = tree.getColumn(i);
			column.addSelectionListener(columnSelectionListener);
			column.setResizable(false);
		}
		
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		
		tree.addControlListener(new ControlAdapter() {
			public void controlResized(final ControlEvent e) {
				packColumns();
			}
		});
		
		viewer.setLabelProvider(myLabelProvider);
		viewer.setContentProvider(myContentProvider);
		// The sorter needs the connection service, which init has already fetched.
		viewer.setSorter(new HistorySorter(connectionService));
		getSite().setSelectionProvider(viewer);

		viewer.addFilter(new EntryFilter());

		// The content provider ignores the input object and reads the service field directly;
		// setting input triggers the first getElements.
		viewer.setInput(sqlHistoryService);
		
		if (tree.getItemCount() > 0) {
			tree.setTopItem(tree.getItem(0)); // show most recent entry on top
		}
		tree.showColumn(tree.getColumn(0));
	}



	private void addDragSupport(final Tree tree) {
		final Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		final int operations = DND.DROP_COPY;
		final DragSource dragSource = new DragSource(tree, operations);
		// One-element holder so the item chosen in dragStart is visible in dragSetData from the
		// anonymous listener.
		final TreeItem[] dragSourceItem = new TreeItem[1];
		dragSource.setTransfer(types);
		dragSource.addDragListener(new DragSourceAdapter() {
			public void dragStart(final DragSourceEvent event) {
				final TreeItem[] selection = tree.getSelection();
				// Only leaf rows holding a history item start a drag; roots cancel it by setting
				// doit to false.
				if (selection.length > 0 
					&& selection[0].getItemCount() == 0 
					&& selection[0].getData() instanceof SqlHistoryItem) { // only real sql leaf items
					event.doit = true;
					dragSourceItem[0] = selection[0];
				} else {
					event.doit = false;
				}
			};
			
			public void dragSetData(final DragSourceEvent event) {
				final SqlHistoryItem sqlHistoryItem = (SqlHistoryItem) dragSourceItem[0].getData();
				// The drop receives the raw source, not the normalized text.
				event.data = sqlHistoryItem.getSqlSource();
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final IViewSite site, final IMemento memento) throws PartInitException {
		super.init(site, memento);
		
		// the service for sql history 
		sqlHistoryService = site.getService(ISqlHistoryService.class);
		// register as sql history listener
		sqlHistoryService.addListener(historyListener);
		
		// Register the global actions
		final IActionBars actionBars = site.getActionBars();
		// Copy is routed to the clipboard action while this view is active.
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), new CopySelectionToClipboardAction());
		actionBars.updateActionBars();
		
		// Fetched here so it is set before createPartControl builds the sorter and providers.
		connectionService = getSite().getService(IConnectionService.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// Unregistering stops the service from calling into a disposed view.
		sqlHistoryService.removeListener(historyListener);
		super.dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFocus() {
		final Tree tree = viewer.getTree();
		// Gaining focus selects the first row if nothing is selected, so the keyboard works right
		// away.
		if (tree.getItemCount() > 0 && tree.getSelectionCount() == 0) {
			tree.setSelection(tree.getItem(0));
		}
		tree.setFocus();
	}

	
	private final ISqlHistoryListener historyListener = new ISqlHistoryListener() {
		public void changed(final SqlHistoryEvent event) {
			// The service may notify from any thread, so the refresh is queued onto the UI thread,
			// and skipped if the display is gone.
			final Display display = getSite().getShell().getDisplay();
			if (!display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						// Only the change from an empty tree expands all groups and refits
						// columns; later refreshes keep the user's expansion state.
						final boolean wasHidden = viewer.getTree().getItemCount() == 0;
						viewer.refresh();
						if (wasHidden) {
							viewer.expandAll();
							packColumns();
						}
					}
				});
			}
		}
	};

	/**
	 * Adjust the column widths.
	 * @see TreeColumn#pack()
	 */
	private void packColumns() {
		// Columns 1 to 3 are packed to their content and column 0 takes the remaining client
		// width, at least 10 pixels. Example: width 600 with packed widths 80, 150 and 50 leaves
		// 320 for Statement.
		final Tree tree = viewer.getTree();
		int nonText = 0;
		// Redraw stays off while widths change, and finally turns it back on even if packing
		// throws.
		tree.setRedraw(false);
		try {
			for (int i = 1; i < tree.getColumnCount(); i++) {
				tree.getColumn(i).pack();
				nonText += tree.getColumn(i).getWidth(); 
			}
			final int w = Math.max(10, tree.getClientArea().width - nonText);
			tree.getColumn(0).setWidth(w);
		} finally {
			tree.setRedraw(true);
		}
	}
	
	/**
	 * Snapshot of the current selection's raw SQL, joined by blank lines; root rows are skipped.
	 */
	private class ClipBoardSelection extends AbstractClipboardSelection {

		private ClipBoardSelection() {
			final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection(); 
			text = "";
			if (!selection.isEmpty()) {
				for (final Object obj : selection) {
					if (obj instanceof SqlHistoryItem) {
						text += "\n\n" + ((SqlHistoryItem) obj).getSqlSource(); 
					}
				}
				if (text.length() > 0) {
					// E.g. items "a" and "b" build "\n\na\n\nb", and cutting two characters gives
					// "a\n\nb".
					text = text.substring(2); // remove the first "\n\n" only.
				}
			}
		}
		
	};
	
	@Override
	public Object getAdapter(final Class adapter) {
		// Each request builds a new snapshot, so it reflects the selection at that moment.
		if (adapter == IClipboardSelection.class) {
			return new ClipBoardSelection();
		}
		return super.getAdapter(adapter);
	}

}
