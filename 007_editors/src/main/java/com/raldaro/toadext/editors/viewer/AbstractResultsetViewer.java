/*
 * Shows the rows of a database table or view in a virtual SWT table with spreadsheet-style cell
 * editing. setInput builds a SELECT from the object's columns and creates one table column per
 * result column except the last. It then starts a background ReadThread that fills the shared
 * IDataset, while the dataset listener repaints the table on the UI thread every 100 rows and when
 * the fetch ends. The SetData listener pulls each shown row from that dataset: table column n
 * shows dataset column n-1, and the last dataset column (ROWID or the dummy column) is kept as
 * item data. A TableCursor moves between cells, and editing swaps it for a Text overlay whose
 * parsed values go to a TableDataModifier that tracks, saves, commits or rolls back row changes.
 */
package com.raldaro.toadext.editors.viewer;

import com.raldaro.toadext.editors.util.ClobEditor;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.ISqlRunnable;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;
import com.raldaro.toadext.sql.dataset.DatasetAdapter;
import com.raldaro.toadext.sql.dataset.DatasetColumn;
import com.raldaro.toadext.sql.dataset.DatasetEvent;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.sql.dataset.IDatasetListener;
import com.raldaro.toadext.ui.viewer.DatasetContextMenu;
import com.raldaro.toadext.ui.viewer.ViewerUtil;
import com.raldaro.toadext.util.IThreadListener;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractResultsetViewer extends Viewer
{
	private static final Logger logger = Logger.getLogger(AbstractResultsetViewer.class);

	/**
	 * Told when a fetch starts and stops, so callers can show progress; may be null.
	 */
	private final IThreadListener threadListener;
	/**
	 * Appended verbatim after the FROM clause, so it must carry its own ORDER BY keywords.
	 */
	private String orderBy = "";
	private String where = "";

	private final Table table;
	private IQueryable dbo;
	/**
	 * Set by startThread and cleared by the thread itself when it finishes; volatile because the
	 * UI thread polls it while waiting for a previous fetch to end.
	 */
	private volatile ReadThread thread;
	/**
	 * Shared stop flag between the UI thread and the fetch thread; rowAdded copies it into the
	 * event to make the dataset stop reading.
	 */
	private boolean cancelFetch = false;
	/**
	 * Result of the subclass's restoreState; when false, small result sets are auto-packed after
	 * fetching.
	 */
	private boolean stateRestored = false;
	private boolean readonly = false;
	/**
	 * Zero means no limit, because rowAdded only matches it against a row count that has reached
	 * it.
	 */
	private int rowLimit = 0;

	private IDataset ds;

	private final IDatasetListener dsListener = new DatasetAdapter() {
		// Runs on the UI thread through asyncExec, because the dataset events arrive on the fetch
		// thread.
		private final Runnable refreshTable = new Runnable()
		{
			public void run()
			{
				if (!table.isDisposed())
				{
					// On a virtual table, growing the item count is what makes SWT ask SetData for
					// the new rows.
					table.setItemCount(ds.getRowCount());
					if (!stateRestored)
					{
						if (ds.getRowCount() <= 100)
						{
							pack();
						}
					}

					// Puts the selection and cursor on the first row the first time data arrives,
					// so keyboard navigation works at once.
					if (table.getSelectionCount() == 0 && ds.getRowCount() > 0)
					{
						table.setSelection(0);
						if (cursor != null)
						{
							// getNextColumn(0) skips the hidden column 0 and lands on the first
							// visible data column.
							cursor.setSelection(0, getNextColumn(0));
						}
					}
				}
			}
		};

		public void startFetch(final DatasetEvent event)
		{
			if (threadListener != null)
			{
				threadListener.onStart(null);
			}
		}

		public void finishFetch(final DatasetEvent event)
		{
			refreshTable();

			if (threadListener != null && !table.isDisposed())
			{
				threadListener.onStop(null);
			}
		}

		// Called on the fetch thread for each row; repaints in batches to keep the UI responsive,
		// e.g. at rows 100, 200, 300.
		public void rowAdded(final DatasetEvent event)
		{

			if (ds.getRowCount() % 100 == 0)
			{
				refreshTable();
			}
			// With rowLimit 500 the fetch is told to stop once the dataset holds 500 rows.
			if (ds.getRowCount() == rowLimit)
			{
				cancelFetch = true;
			}
			event.cancel = cancelFetch;
		}

		// If the table is already gone there is nothing to paint, so the fetch is stopped instead.
		private void refreshTable()
		{
			if (!table.isDisposed())
			{
				table.getDisplay().asyncExec(refreshTable);
			}
			else
			{
				cancelFetch = true;
			}
		}
	};

	private final TableEditor editor;
	private TableCursor cursor;
	/**
	 * Cell being edited; its row is also the row the modifier holds for saving.
	 */
	private Cell cursorCell;
	/**
	 * Target the cursor jumps to when the editor closes, set by Tab or by a mouse click while
	 * editing.
	 */
	private Cell newCursorCell;
	private Text txtEdit = null;
	/**
	 * Suppresses the editor's focus-lost commit while a dialog or validation takes focus away,
	 * which would otherwise validate twice.
	 */
	private boolean ignoreFocusLost = false;
	/**
	 * False while an in-place edit may hold unsaved changes; the Deactivate listener uses it to
	 * save when the table loses activation.
	 */
	private boolean saveCalled = true;

	/**
	 * Set after any accepted edit so the next header click re-sorts the changed data instead of
	 * just reversing the current order.
	 */
	private boolean modifyOnLastSort = false;
	private List<MColumn> hiddenColumns = new ArrayList<MColumn>(0);

	private String nullValue;

	private final TableDataModifier resultsetModifier = new TableDataModifier();
	private TableColumnsSorter columnsSorter;
	private boolean sortDescending[];
	/**
	 * Table column index of the current sort, 0 meaning none since column 0 is the hidden column.
	 */
	private int sortColumn;

	private final SelectionListener columnSelectionListener = new SelectionAdapter() {
		// New index of the row under the cursor after sorting, used to reselect it.
		private int row;

		public void widgetSelected(final SelectionEvent event)
		{
			final TableColumn source = (TableColumn) event.getSource();
			Table table = source.getParent();
			// Sorting is refused while a fetch is still running or when the table is empty.
			if ((thread == null || !thread.isAlive()) && table.getItemCount() > 0)
			{
				final int itemCount = table.getItemCount();
				final int index = table.indexOf(source);

				BusyIndicator.showWhile(null, new Runnable()
				{
					public void run()
					{
						ISqlValueComparator sqlValueComparator = dbo.getConnection().getDatabaseAdapter().getSqlValueComparator();
						if (modifyOnLastSort)
						{
							if (index == sortColumn)
							{
								sortDescending[index] = !sortDescending[index];
							}
							else
							{
								sortDescending[index] = false;
							}
							// Dataset columns are offset by one from table columns; the current
							// row index is passed in so the dataset can report where that row ends
							// up.
							row = ds.sort(index - 1, sortDescending[index], table.indexOf(cursor.getRow()), sqlValueComparator);
							modifyOnLastSort = false;
						}
						else if (index == sortColumn)
						{
							// Clicking the already sorted column flips the order without comparing
							// values again.
							row = ds.reverse(table.indexOf(cursor.getRow()));
							sortDescending[index] = !sortDescending[index];
						}
						else
						{
							if (cursor.getRow() != null)
							{
								row = ds.sort(index - 1, false, table.indexOf(cursor.getRow()), sqlValueComparator);
								sortColumn = index;
							}
						}
					}
				});

				closeTableCursor();
				// Dropping the item count to zero and back forces the virtual table to request
				// every row again in the new order.
				table.setItemCount(0);
				table.setItemCount(itemCount);
				table.setSortColumn(source);
				table.setSortDirection(sortDescending[index] ? SWT.DOWN : SWT.UP);
				table.setSelection(row);
				table.showSelection();
				createTableCursor();
				// The cursor is recreated because closeTableCursor disposed it before the table
				// was reset.
				cursor.setSelection(row, sortColumn);
				cursor.setFocus();
			}
		}
	};

	/**
	 * Remembers each visible column's user width so initColumns can restore it after the column is
	 * hidden (width 0) and shown again.
	 */
	private static final ControlListener columnResizeListener = new ControlAdapter() {
		public void controlResized(final ControlEvent event)
		{
			TableColumn source = (TableColumn) event.getSource();
			if (!Boolean.FALSE.equals(source.getData("visible")))
			{
				source.setData("width", source.getWidth());
			}
		}
	};

	/**
	 * One listener for every TableCursor event; createTableCursor registers it on each new cursor.
	 */
	private final Listener cursorListener = new Listener() {
		public void handleEvent(final Event event)
		{
			switch (event.type)
			{
				case SWT.KeyDown:
					onKeyDown(event);
					break;
				case SWT.MouseDown:
					onMouseDown(event);
					break;
				case SWT.Traverse:
					onTraverse(event);
					break;
				case SWT.Selection:
					onSelection(event);
					break;
				case SWT.MenuDetect:
					showContextMenu();
					break;
				default:
					break;
			}
		}

		private void onMouseDown(final Event event)
		{
			// Only a plain left click opens the editor; clicks with modifier keys just move the
			// cursor.
			if (event.stateMask == 0 && event.button == 1)
			{
				openCellEditor();
			}
		}

		private void onKeyDown(final Event event)
		{
			if (event.stateMask == SWT.CTRL)
			{
				if (event.keyCode == SWT.ARROW_RIGHT)
				{
					// Ctrl+Right jumps to the last visible column, Ctrl+Left to the first.
					int targetColumn = getNextColumn(table.getColumnCount() - 1);
					cursor.setSelection(cursor.getRow(), targetColumn);
				}
				else if (event.keyCode == SWT.ARROW_LEFT)
				{
					int targetColumn = getPreviousColumn(1);
					cursor.setSelection(cursor.getRow(), targetColumn);
				}
				else if (event.keyCode == 'c')
				{
					String text = cursor.getRow().getText(cursor.getColumn());
					Clipboard clipboard = new Clipboard(Display.getCurrent());
					clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
					clipboard.dispose();
				}
			}
			else
			{
				switch (event.keyCode)
				{
					case SWT.INSERT:
						newRecord();
						break;
					case SWT.DEL:
						deleteRecord();
						break;
					case SWT.KEYPAD_CR:
					case SWT.CR:
						openCellEditor();
						break;
					case SWT.TAB:
						if (event.stateMask == SWT.SHIFT)
						{
							int column = cursor.getColumn();
							if (column > 0)
							{
								int targetColumn = getPreviousColumn(cursor.getColumn() - 1);
								if (targetColumn > 0)
								{
									cursor.setSelection(cursor.getRow(), targetColumn);
									redrawLeftColumn(targetColumn);
								}
							}
						}
						else if (event.stateMask == 0)
						{
							int column = cursor.getColumn();
							if (column + 1 < table.getColumnCount())
							{
								int targetColumn = getNextColumn(cursor.getColumn() + 1);
								if (targetColumn > 0)
								{
									cursor.setSelection(cursor.getRow(), targetColumn);
								}
							}
						}
						break;
					case SWT.ARROW_RIGHT:
						int targetColumn = getNextColumn(cursor.getColumn());
						if (targetColumn > 0)
						{
							cursor.setSelection(cursor.getRow(), targetColumn);
						}
						break;
					case SWT.ARROW_LEFT:
						targetColumn = getPreviousColumn(cursor.getColumn());
						if (targetColumn > 0)
						{
							cursor.setSelection(cursor.getRow(), targetColumn);
							redrawLeftColumn(targetColumn);
						}
						break;
					case SWT.HOME:
					case SWT.END:
						// Type 0 cancels the event so the default TableCursor handling of Home and
						// End does not run; ExtendedTableCursor handles them itself.
						event.type = 0;
						break;
					default:
						// Typing a printable character starts editing with that character
						// replacing the old text, like a spreadsheet; CLOB cells only open through
						// their dialog.
						if (Character.isIdentifierIgnorable(event.character))
						{
							break;
						}
						if (isClobColumn())
						{
							break;
						}
						if (openCellEditor())
						{
							txtEdit.setText(new String(new char[] { event.character }));
							txtEdit.setSelection(txtEdit.getText().length());
						}
				}
			}

			if (event.keyCode == SWT.ESC)
			{
				cancelEdit();
			}
		}

		private void onTraverse(final Event event)
		{
			// Keeps Tab from moving focus out of the table so it can move between cells instead.
			event.doit = event.keyCode != SWT.TAB;
		}

		// Fires whenever the cursor moves; moving within the row being edited only updates the
		// column, while leaving the row saves it first.
		private void onSelection(final Event event)
		{
			if (!isReadonly() && AbstractResultsetViewer.getUniqueID(cursor.getRow()) != null)
			{
				if (AbstractResultsetViewer.getUniqueID(cursor.getRow()).equals(resultsetModifier.getUniqueID()))
				{
					cursorCell = new Cell(table, cursorCell.row, cursor.getColumn());
				}
				else
				{
					if (!saveChanges())
					{
						// A failed save puts the cursor back on the edited cell so the user can
						// correct the value.
						cursor.setSelection(cursorCell.row, cursorCell.column);
					}
					else if (cursorCell != null)
					{
						// Repaints the row just saved from the dataset values.
						table.clear(cursorCell.row);
					}
				}
			}
		}
	};

	// Map from visual column order for arrow keys, skipping hidden columns
	private int getNextColumn(final int column)
	{
		// Scans forward in visual order from the given table column over zero-width (hidden)
		// columns. E.g. with order 0,1,2,3 and column 3 hidden, getNextColumn(3) runs past the end
		// and falls back to getPreviousColumn(3), which returns 2.
		int columnIndex = getColumnIndex(column);
		int totalColumns = table.getColumnCount();
		int[] columnOrder = table.getColumnOrder();
		for (; columnIndex < totalColumns ;)
		{
			if (table.getColumn(columnOrder[columnIndex]).getWidth() == 0)
			{
				++columnIndex;
			}
			else
			{
				break;
			}
		}
		// From the left edge with nothing visible to the right, it returns the first column in
		// visual order.
		if (column <= 1 && columnIndex == totalColumns)
		{
			return columnOrder[0];
		}
		return columnIndex == totalColumns ? getPreviousColumn(column) : columnOrder[columnIndex];
	}

	// Map from visual column order for arrow keys, skipping hidden columns
	private int getPreviousColumn(final int column)
	{
		int columnIndex;
		int[] columnOrder = table.getColumnOrder();
		// Column 0 is the hidden column, so Home asks for the first visible column after it.
		if (column == 0)
		{
			return getNextColumn(columnOrder[1]);
		}
		columnIndex = getColumnIndex(column);
		for (; columnIndex >= 0 ;)
		{
			if (table.getColumn(columnOrder[columnIndex]).getWidth() == 0)
			{
				--columnIndex;
			}
			else
			{
				break;
			}
		}
		// When no visible column lies to the left it searches rightwards instead.
		if (columnIndex < 0)
		{
			return getNextColumn(column);
		}
		return columnOrder[columnIndex];
	}

	// Position of the column in the visual column order
	private int getColumnIndex(final int column)
	{
		int[] columnOrder = table.getColumnOrder();
		for (int index = 0; index < columnOrder.length; index++)
		{
			if (columnOrder[index] == column)
			{
				return index;
			}
		}
		// Unknown columns map to the first visual position.
		return 0;
	}

	protected AbstractResultsetViewer(final Composite composite, final IThreadListener threadListener)
	{
		this.threadListener = threadListener;
		// VIRTUAL makes rows load lazily through the SetData listener below; the selection is
		// hidden because the TableCursor draws the current cell.
		table = new Table(composite, SWT.VIRTUAL | SWT.FLAT | SWT.HIDE_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		createTableCursor();

		editor = new TableEditor(table);
		// The editor control fills the whole cell.
		editor.grabHorizontal = true;
		editor.grabVertical = true;

		Display display = composite.getDisplay();
		// Background for every even-numbered row, released together with the table.
		final Color color = new Color(display, 245, 249, 254);
		table.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event)
			{
				color.dispose();
			}
		});

		table.addListener(SWT.SetData, new Listener()
		{
			public void handleEvent(final Event event)
			{
				try
				{
					TableItem item = (TableItem) event.item;
					int index = table.indexOf(item);
					String[] texts = new String[ds.getColumnCount()];
					// Stops one short of the last dataset column, which holds the row identifier;
					// texts[0] stays empty for the hidden column 0.
					for (int i = 0; i < texts.length - 1; i++)
					{
						String text = ds.toString(index, i);
						if (text != null)
						{
							if (ds.getColumn(i).dataType == Types.BLOB)
							{
								texts[i + 1] = "{BLOB}";
							}
							else
							{
								// Display text is cut to 1024 characters; editing reads the full
								// value from the dataset through getCellText.
								if (text.length() > 1024)
								{
									texts[i + 1] = text.substring(0, 1024);
								}
								else
								{
									texts[i + 1] = text;
								}
							}
						}
						else
						{
							texts[i + 1] = nullValue;
						}
					}

					item.setText(texts);
					// The row identifier is what saving, deleting and cancelling use to recognise
					// the row, including the NEW_RECORD marker for inserted rows.
					item.setData("ROWID", ds.get(index, ds.getColumnCount() - 1));
					if (index % 2 == 0)
					{
						item.setBackground(color);
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					// Row is not available in the dataset
					return;
				}
			}
		});

		table.addMouseListener(new MouseAdapter()
		{
			public void mouseDown(final MouseEvent event)
			{
				Point cellAtPoint = AbstractResultsetViewer.getCellAtPoint(table, new Point(event.x, event.y));
				// The cursor is null only while the Text editor is open, so a click then chooses
				// where the cursor goes once the edit is committed.
				if (cellAtPoint != null && cursor == null)
				{
					newCursorCell = new Cell(table, cellAtPoint.x, cellAtPoint.y);
				}
			}
		});
		table.addListener(SWT.MenuDetect, new Listener()
		{
			public void handleEvent(final Event event)
			{
				showContextMenu();
			}
		});

		table.addListener(SWT.Deactivate, new Listener()
		{
			public void handleEvent(final Event event)
			{
				// Saves a pending edit when the table is deactivated, without moving the cursor,
				// since the viewer may not be showing.
				if (!saveCalled && changeValue())
				{
					saveChanges(false);
				}
			}
		});
	}

	public void setColumnsSorter(TableColumnsSorter columnsSorter)
	{
		this.columnsSorter = columnsSorter;
	}

	public static Point getCellAtPoint(final Table table, final Point point)
	{
		Rectangle clientArea = table.getClientArea();
		// Works out the row from the y offset, e.g. header 20, item height 18, top index 10 and y
		// 65 give (65-20)/18+10 = 12. The returned point holds the row in x and the column in y.
		int row = (point.y - table.getHeaderHeight()) / table.getItemHeight() + table.getTopIndex();
		if (row >= table.getItemCount() || row <= -1)
		{
			return null;
		}
		TableItem item = table.getItem(row);
		for (int j = 0; j < table.getColumnCount(); j++)
		{
			Rectangle rect = item.getBounds(j);
			if (rect.y > clientArea.y + clientArea.height)
			{
				return null;
			}
			if (rect.contains(point))
			{
				// Hidden columns have width 0 and are never reported as hit.
				if (table.getColumn(j).getWidth() > 0)
				{
					return new Point(row, j);
				}
			}
		}
		return null;
	}

	private void createTableCursor()
	{
		// Safe to call repeatedly; many paths call it after closeTableCursor to rebuild the
		// cursor.
		if (cursor != null)
		{
			// Already created
			return;
		}
		cursor = new ExtendedTableCursor(table, SWT.NONE);
		cursor.setBackground(cursor.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		cursor.setForeground(cursor.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
		// mouse
		cursor.addListener(SWT.MouseDown, cursorListener);
		// key
		cursor.addListener(SWT.KeyDown, cursorListener);
		cursor.addListener(SWT.Traverse, cursorListener);
		cursor.addListener(SWT.Selection, cursorListener);
		cursor.addListener(SWT.MenuDetect, cursorListener);
	}

	private void redrawLeftColumn(final int column)
	{
		// Only when the cursor sits at the left edge, the strip as wide as that column plus two
		// pixels is repainted.
		if (cursor.getBounds().x == 1)
		{
			Rectangle bounds = table.getBounds();
			bounds.width = table.getColumn(column).getWidth() + 2;
			table.redraw(0, 0, bounds.width, bounds.height, true);
		}
	}

	public void setReadonly(final boolean readonly)
	{
		this.readonly = readonly;
	}

	public boolean isReadonly()
	{
		// Any of these makes the data non-editable: the explicit flag, a view, or an
		// index-organized or external table.
		if (readonly		// override all checks
			|| dbo instanceof IMView
			|| (dbo instanceof IMTable &&
				(
				((IMTable) dbo).isIndexOrganized() || ((IMTable) dbo).isExternal())
			)
		)
		{
			return true;
		}

		return false;
	}

	private void closeTableCursor()
	{
		if (cursor != null)
		{
			cursor.removeListener(SWT.MouseDown, cursorListener);
			cursor.removeListener(SWT.KeyDown, cursorListener);
			cursor.removeListener(SWT.Traverse, cursorListener);
			cursor.removeListener(SWT.Selection, cursorListener);
			// Setting the field to null is what other code tests to tell that the in-place editor
			// is open.
			cursor.dispose();
			cursor = null;
		}
	}

	private boolean isBlobColumn()
	{
		// Cursor columns are table indexes, one ahead of dataset indexes.
		if (ds.getColumn(cursor.getColumn() - 1).dataType == Types.BLOB)
		{
			return true;
		}
		return false;
	}

	private boolean isClobColumn()
	{
		if (ds.getColumn(cursor.getColumn() - 1).dataType == Types.CLOB)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when an edit actually started; the key handler uses that to decide whether
	 * to type the pressed character into the editor.
	 */
	private boolean openCellEditor()
	{
		if (isReadonly())
		{
			return false;
		}
		DatasetColumn column = ds.getColumn(cursor.getColumn() - 1);
		MColumn mcolumn = dbo.getColumn(column.name);
		if (!mcolumn.isEditable())
		{
			return false;
		}

		// Makes the cursor row the dataset's current row before the modifier starts editing it.
		ds.setRow(table.indexOf(cursor.getRow()));
		cursorCell = new Cell(table, table.indexOf(cursor.getRow()), cursor.getColumn());
		if (isBlobColumn())
		{
			return false;
		}
		// The modifier may refuse to start an edit on this row, in which case nothing opens.
		if (!editRecord(cursorCell))
		{
			return false;
		}
		if (isClobColumn())
		{
			openClobEditor();
			return true;
		}
		// The cursor is disposed while the Text editor is open, so the two never both take keys.
		closeTableCursor();

		txtEdit = new Text(table, SWT.FLAT | table.getColumn(cursorCell.column).getAlignment());
		String text = getCellText();

		txtEdit.setText(text);
		txtEdit.selectAll();
		txtEdit.setFocus();
		txtEdit.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent event)
			{
				// Cleared first so only Tab sets a target cell; otherwise the editor closes onto
				// the cell being edited.
				newCursorCell = null;
				switch (event.keyCode)
				{
					case SWT.ESC:
						// Escape closes the editor without validating, so the typed text is
						// dropped.
						newCursorCell = null;
						closeCellEditor();
						cursor.setFocus();
						event.doit = false;
						break;
					case SWT.TAB:
						if (event.stateMask == SWT.SHIFT)
						{
							newCursorCell = new Cell(table, cursorCell.row, getPreviousColumn(cursorCell.column - 1));
						}
						else if (event.stateMask == 0)
						{
							newCursorCell = new Cell(table, cursorCell.row, getNextColumn(cursorCell.column + 1));
						}
						// The editor only closes, and the cursor only reappears, when the value
						// validates.
						if (changeValue())
						{
							cursor.setFocus();
						}
						event.doit = false;
						break;
					case SWT.ARROW_UP:
						int row = cursorCell.row;
						// Up moves only if the value validates, the row saves and a row above
						// exists; otherwise the cursor stays on the cell, if the editor closed.
						if (changeValue() && saveChanges() && row > 0)
						{
							table.clear(cursorCell.row);
							cursor.setFocus();
							cursor.setSelection(cursorCell.row - 1, cursorCell.column);
						}
						else if (cursor != null)
						{
							cursor.setSelection(cursorCell.row, cursorCell.column);
						}
						event.doit = false;
						break;
					case SWT.ARROW_DOWN:
						if (changeValue() && saveChanges() && cursorCell.row < table.getItemCount() - 1)
						{
							table.clear(cursorCell.row);
							cursor.setSelection(cursorCell.row + 1, cursorCell.column);
							cursor.setFocus();
						}
						else if (cursor != null)
						{
							cursor.setSelection(cursorCell.row, cursorCell.column);
						}
						event.doit = false;
						break;
					case SWT.CR:
					case SWT.KEYPAD_CR:
						if (changeValue())
						{
							cursor.setFocus();
						}
						event.doit = false;
						break;
					default:
				}
			}
		});
		txtEdit.addTraverseListener(new TraverseListener() {
			public void keyTraversed(final TraverseEvent event)
			{
				// Blocks every traversal except Return so Tab, Escape and arrows reach the key
				// listener instead of moving focus.
				if (event.keyCode != SWT.CR && event.keyCode != SWT.KEYPAD_CR)
				{
					event.doit = false;
				}
			}
		});
		txtEdit.addFocusListener(new FocusAdapter()
		{
			public void focusLost(final FocusEvent event)
			{
				// Clicking elsewhere commits the value, unless a commit is already running.
				if (txtEdit != null && !txtEdit.isDisposed() && !ignoreFocusLost)
				{
					changeValue();
				}
			}
		});
		editor.setEditor(txtEdit, table.getItem(cursorCell.row), cursorCell.column);

		// Marks the row as possibly holding unsaved edits for the Deactivate listener.
		saveCalled = false;
		return true;
	}

	private String getCellText()
	{
		String text;
		boolean trimLeadingSpaces = ToadextPreferences.instance.isTrimLeadingSpaces();
		boolean trimTrailingSpaces = ToadextPreferences.instance.isTrimTrailingSpaces();
		// Null values start editing from an empty string rather than the null display text.
		if (ds.get(cursorCell.row, cursorCell.column - 1) == null)
		{
			text = "";
		}
		else
		{
			text = ds.toString(cursorCell.row, cursorCell.column - 1);
			switch (ds.getColumn(cursorCell.column - 1).dataType)
			{
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.CLOB:
					if (trimLeadingSpaces)
					{
						// Only space characters are trimmed, and only for character and CLOB
						// columns, following the user's preferences.
						text = text.replaceFirst("^ *", "");
					}
					if (trimTrailingSpaces)
					{
						text = text.replaceFirst(" *$", "");
					}
				default:
			}
		}
		return text;
	}

	private void openClobEditor()
	{
		// The dialog is given the cell text and a flag telling whether the object is a view.
		ClobEditor editor = new ClobEditor("CLOB Editor", getCellText(), dbo instanceof IMView ? true : false);
		ignoreFocusLost = true;
		// Any result other than Cancel is validated and applied; Cancel discards the whole row
		// edit.
		if (editor.open() != IDialogConstants.CANCEL_ID)
		{
			validate(cursorCell, editor.getText());
			modifyOnLastSort = true;
		}
		else
		{
			cancelEdit();
		}
		closeCellEditor();
		ignoreFocusLost = false;
	}

	private boolean editRecord(final Cell cell)
	{
		TableItem item = table.getItem(cell.row);
		// The modifier is given the row index and its identifier; when it starts editing, the row
		// is repainted.
		boolean modified = resultsetModifier.edit(cell.row, AbstractResultsetViewer.getUniqueID(item));
		if (modified)
		{
			table.clear(cell.row);
		}
		return modified;
	}

	public static Object getUniqueID(final TableItem item)
	{
		return item.getData("ROWID");
	}

	private void closeCellEditor()
	{
		if (txtEdit == null || txtEdit.isDisposed())
		{
			// Already closed
			return;
		}
		txtEdit.dispose();
		txtEdit = null;
		// A pending Tab or click target replaces the edited cell as the cursor position.
		if (newCursorCell != null)
		{
			cursorCell = newCursorCell;
			newCursorCell = null;
		}
		createTableCursor();
		cursor.setSelection(cursorCell.row, cursorCell.column);
	}

	/**
	 * Returns true when no editor is open or the value was accepted; false keeps the editor open
	 * with its text selected.
	 */
	private boolean changeValue()
	{
		boolean changed = true;
		if (txtEdit == null || txtEdit.isDisposed())
		{
			return changed;
		}
		// Validation can open an error dialog, so focus-lost commits are held off during it.
		ignoreFocusLost = true;
		if (validate(cursorCell, txtEdit.getText()))
		{
			closeCellEditor();
			modifyOnLastSort = true;
		}
		else
		{
			txtEdit.setFocus();
			txtEdit.selectAll();
			changed = false;
		}
		ignoreFocusLost = false;
		return changed;
	}

	private boolean validate(final Cell cell, final String text)
	{
		DatasetColumn column = ds.getColumn(cell.column - 1);
		TableItem item = table.getItem(cell.row);
		// No change is recorded when the text is untouched or when an empty string replaces a cell
		// that shows the null text.
		if (text.equals(item.getText(cell.column)) || "".equals(text) && item.getText(cell.column).equals(nullValue))
		{
			// text is not changed

			return true;
		}
		else if ("".equals(text) && column.nullable)
		{
			// if it is empty string and the column is nullable set the value to null

			resultsetModifier.modify(cell.column - 1, null);
			item.setText(cell.column, nullValue);

			return true;
		}
		try
		{
			// The connection's parser turns text into a typed value, and the cell shows the value
			// formatted back, so 1.50 may be shown as the parser prints it.
			ISqlValueParser sqlValueParser = getExecutor().getSqlValueParser();
			Object obj = sqlValueParser.parse(column, text);
			resultsetModifier.modify(cell.column - 1, obj);
			item.setText(cell.column, sqlValueParser.toString(obj));
		}
		catch (ParseException e)
		{
			// Parse failures are shown to the user and the edit stays open.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", e.getMessage());

			return false;
		}
		return true;
	}

	private void clearTable()
	{
		newCursorCell = null;
		table.setRedraw(false);
		table.setItemCount(0);

		try
		{
			// Columns are disposed from last to first.
			for (int totalColumns = table.getColumnCount(), i = totalColumns - 1; i >= 0; i--)
			{
				if (!table.getColumn(i).isDisposed())
				{
					table.getColumn(i).dispose();
				}
			}
		}
		finally
		{
			// Runs even if disposing fails, so redraw is switched back on and the dataset emptied.
			closeTableCursor();
			table.setRedraw(true);
			ds.clear();
		}
	}

	public void setInput(final Object input)
	{
		// Read on each load so a changed preference applies at the next refresh.
		nullValue = ToadextPreferences.instance.getNullValue();
		// Asks any running fetch to stop; startThread waits for it to end.
		cancelFetch = true;
		closeTableCursor();
		if (txtEdit != null)
		{
			txtEdit.dispose();
			txtEdit = null;
		}
		// The layout of the object being replaced is saved before dbo changes.
		if (getInput() != null)
		{
			saveState();
		}
		if (input instanceof IMTable || input instanceof IMView)
		{
			dbo = (IQueryable) input;
		}
		else
		{
			throw new IllegalArgumentException("input must instance of MTable or MView");
		}
		// One dataset and listener serve every input shown by this viewer.
		if (ds == null)
		{
			ds = getExecutor().newDataset();
			ds.addListener(dsListener);
		}
		if (dbo != null)
		{
			createTableCursor();
			startThread();
		}
		else
		{
			clearTable();
		}
	}

	private void startThread()
	{
		// Signals the old fetch thread to stop, then polls every 10 ms until it clears thread, so
		// two fetches never fill the dataset at once.
		cancelFetch = true;
		while (true)
		{
			if (thread == null)
			{
				clearTable();
				final ResultSet rs = createResultset();
				if (rs != null)
				{
					if (!isReadonly())
					{
						// Only editable objects are tables, so the cast is only reached for
						// IMTable inputs.
						resultsetModifier.initialize((IMTable) dbo, ds);
					}
					SafeRunnable.run(new SafeRunnable() {
						// Prepare the table columns from the result set metadata
						public void run() throws Exception
						{
							ResultSetMetaData metaData = rs.getMetaData();
							int totalColumns = metaData.getColumnCount();
							table.getParent().setRedraw(false);
							// Column 0 is a zero-width fixed column; data columns start at table
							// index 1.
							TableColumn tableColumn = new TableColumn(table, SWT.LEFT) ;
							tableColumn.setWidth(0);
							tableColumn.setMoveable(false);
							tableColumn.setResizable(false);

							// The last result column (ROWID or DUMMY) gets no table column.
							for (int i = 1; i < totalColumns; i++)
							{
								tableColumn = new TableColumn(table, metaData.getColumnType(i) == Types.NUMERIC ? SWT.RIGHT : SWT.LEFT);
								tableColumn.setText(metaData.getColumnName(i));
								tableColumn.addSelectionListener(columnSelectionListener);
								tableColumn.addControlListener(columnResizeListener);
							}
							// Restored after the columns exist, because restoring works on them.
							stateRestored = restoreState();
							initColumns();
							if (columnsSorter != null)
							{
								columnsSorter.setTable(table);
							}
						}
					});
					table.getParent().setRedraw(true);
					createTableCursor();
					// The ReadThread constructor resets cancelFetch before the thread starts.
					thread = new ReadThread(rs);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
				createTableCursor();
				// Sort state is sized to the new column count and starts unsorted.
				sortDescending = new boolean[table.getColumnCount()];
				sortColumn = 0;
				break;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// do nothing
				;
			}
		}
	}

	private ResultSet createResultset()
	{
		final SqlCommand cmd = new SqlCommand(createSqlQuery());
		ISqlExecutor executor = getExecutor();
		// One-element array so the anonymous runnable can hand back the result set; it stays null
		// if run never assigns it.
		final ResultSet[] rs = new ResultSet[1];
		executor.run(new ISqlRunnable() {
			public void run(ISqlExecutor executor) throws Exception {
				rs[0] = executor.fetch(cmd);
			}
		});

		return rs[0];
	}

	private String createSqlQuery()
	{
		// Builds e.g. SELECT A,B,ROWID FROM OWNER.TAB T WHERE ... plus the order-by text; the T
		// alias lets XMLTYPE columns be read as CLOBs.
		StringBuilder sb = new StringBuilder("SELECT ");
		for (Iterator<?> i = dbo.getColumns().iterator(); i.hasNext();)
		{
			MColumn column = (MColumn) i.next();
			if (column.getDataType().getType().equals("XMLTYPE"))
			{
				sb.append("T.");
				sb.append(column.getDisplayName());
				sb.append(".getClobVal() AS ");
			}
			else if (!column.isEditable())
			{
				sb.append("'{");
				sb.append(column.getDataType());
				sb.append("}' AS ");
			}
			sb.append(column.getDisplayName());
			sb.append(",");
		}
		// Read-only objects get a constant last column, so the last column is dropped from the
		// display in every case.
		if (!isReadonly())
		{
			sb.append("ROWID");
		}
		else
		{
			sb.append("0 DUMMY");
		}
		sb.append(" FROM ");
		sb.append(dbo.getDisplayName(true));
		sb.append(" T");
		String orderBy = this.orderBy;

		// A where clause that starts with ORDER BY is used as the ordering instead of a filter,
		// e.g. " order by NAME" gives ... T order by NAME.
		if (Pattern.matches("\\s*(order)\\s{1,}(by)\\s{1,}.*", getWhereClause().toLowerCase()))
		{
			orderBy = getWhereClause();
		}
		else if (!Pattern.matches("\\s*", getWhereClause()))
		{
			sb.append(" WHERE ");
			sb.append(getWhereClause());
		}

		if (orderBy.length() > 0)
		{
			sb.append(" ");
			sb.append(orderBy);
		}
		return sb.toString();
	}

	private ISqlExecutor getExecutor()
	{
		return dbo.getConnection().getUserSqlExecutor();
	}

	private void initColumns()
	{
		TableColumn[] columns = table.getColumns();
		table.setRedraw(false);

		// Column 0 stays hidden whatever the settings.
		for (int i = 1; i < columns.length; i++)
		{
			TableColumn column = columns[i];
			if (isVisible(column.getText()))
			{
				column.setData("visible", Boolean.TRUE);
				column.setMoveable(true);
				column.setResizable(true);

				Integer width = (Integer) column.getData("width");
				if (width == null)
				{
					// Without a remembered width the column is sized to its contents.
					column.pack();
				}
				else
				{
					column.setWidth(width);
				}

			}
			else
			{
				column.setData("visible", Boolean.FALSE);
				column.setWidth(0);
				column.setResizable(false);
			}
		}
		table.setRedraw(true);
	}

	private boolean isVisible(final String columnName)
	{
		for (Iterator<MColumn> iter = hiddenColumns.iterator(); iter.hasNext();)
        {
			MColumn column = iter.next();
			// Hidden columns are matched by name against the table column headers.
			if (columnName.equals(column.getName()))
			{
				return false;
			}
        }
		return true;
	}

	public void cancelQuery()
	{
		if (thread != null)
		{
			// Takes effect at the next fetched row, when rowAdded passes the flag to the dataset.
			cancelFetch = true;
		}
	}

	private class ReadThread extends Thread
	{
		private final ResultSet rs;

		ReadThread(final ResultSet rs)
		{
			this.rs = rs;
			cancelFetch = false;
		}

		public void run()
		{
			logger.debug("Start Thread");
			try
			{
				// Blocks this thread until the dataset has read all rows or a row event asks it to
				// stop.
				ds.fetch(getExecutor(), rs);
			}
			finally
			{
				try
				{
					rs.getStatement().close();
				}
				catch (SQLException e)
				{
					// There is nothing we can do
				}
				// Clearing the field is the signal startThread waits for before a new fetch may
				// start.
				thread = null;
			}
			logger.debug("Stop Thread");
		}
	}

	public void pack()
	{
		table.getParent().setRedraw(false);
		// Packing sizes every column, so initColumns runs after it to zero the hidden ones again.
		ViewerUtil.packAllColumns(table, 0);
		initColumns();
		table.getParent().setRedraw(true);
	}

	protected abstract void saveState();

	protected abstract boolean restoreState();

	public void setOrderByClause(final String orderByClause)
	{
		orderBy = orderByClause;
	}

	public String getWhereClause()
	{
		return where == null ? "" : where;
	}

	public void setWhereClause(final String whereClause)
	{
		where = whereClause;
	}

	public void setHiddenColumns(final List<MColumn> hiddenColumns, final boolean refresh)
	{
		this.hiddenColumns = hiddenColumns;
		if (refresh)
		{
			initColumns();
		}
	}

	public void newRecord()
	{
		// A pending cell edit must validate before a new row is inserted.
		if (isReadonly() || !changeValue())
		{
			return;
		}

		if (cursor != null)
		{
			// An empty table inserts at row 0, otherwise the new row goes in at the cursor row.
			int row = 0;
			if (table.getItemCount() > 0)
			{
				row = table.indexOf(cursor.getRow());
			}
			ds.insert(row);
			// Marks the row as new in the identifier column, which cancelEdit later checks for.
			ds.put(row, ds.getColumnCount() - 1, TableDataModifier.NEW_RECORD);
			table.clearAll();
			table.setItemCount(ds.getRowCount());
			if (row < table.getItemCount() - 1)
			{
				cursor.setSelection(row + 1, 1);
			}
			cursor.setSelection(row, 1);
			cursor.setFocus();
			table.showColumn(table.getColumn(getColumnIndex(1)));

			openCellEditor();
		}
	}

	public void deleteRecord()
	{
		if (table.getItemCount() == 0 || isReadonly())
		{
			return;
		}

		if (ToadextPreferences.instance.isConfirmRecordDeletions())
		{
			if (!MessageDialog.openConfirm(table.getShell(), "Confirm", "Delete current record?"))
			{
				return;
			}
		}

		// With the editor open there is no cursor, so the edit is cancelled instead of deleting.
		if (cursor == null)
		{
			cancelEdit();
			return;
		}
		int row = table.indexOf(cursor.getRow());
		int column = cursor.getColumn();
		if (resultsetModifier.delete(row, getUniqueID(cursor.getRow())))
		{
			table.remove(row);
			if (table.getItemCount() > 0)
			{
				// Removing the last row moves the cursor up one; otherwise it stays at the same
				// index, now the following row.
				if (row >= table.getItemCount())
				{
					cursor.setSelection(row - 1, column);
				}
				else
				{
					cursor.setSelection(row, column);
				}
			}
		}
	}

	public void cancelEdit()
	{
		closeCellEditor();
		resultsetModifier.cancel();

		if (cursorCell != null)
		{
			// Identity comparison with the marker stored by newRecord; a cancelled new row is
			// removed from both table and dataset.
			if (getUniqueID(table.getItem(cursorCell.row)) == TableDataModifier.NEW_RECORD)
			{
				table.remove(cursorCell.row);
				ds.remove(cursorCell.row);
				if (cursorCell.row == ds.getRowCount())
				{
					if (cursorCell.row > 0)
					{
						cursor.setSelection(cursorCell.row - 1, cursorCell.column);
					}
				}
				else
				{
					cursor.setSelection(cursorCell.row, cursorCell.column);
				}
			}
			else
			{
				// For existing rows the repaint brings back the dataset values.
				table.clear(cursorCell.row);
			}
		}
		cursor.redraw();
		cursor.setFocus();
	}

	public void commit()
	{
		// The cell must validate and the row save before the transaction is committed.
		if (changeValue() && saveChanges())
		{
			resultsetModifier.commit();
			if (cursorCell != null && table.getItemCount() > 0)
			{
				table.clear(cursorCell.row);
			}
		}
		cursor.setFocus();
	}

	public void rollback()
	{
		closeCellEditor();
		resultsetModifier.rollback();
		// Reloads the rows because the shown values may no longer match the database.
		refresh();
	}

	public Object getInput()
	{
		return dbo;
	}

	public Table getControl()
	{
		return table;
	}

	public ISelection getSelection()
	{
		return new StructuredSelection(table.getSelection());
	}

	public void refresh()
	{
		setInput(getInput());
	}

	public void setSelection(final ISelection selection, final boolean reveal)
	{
		// Not supported
	}

	public Cell getCursorCell()
	{
		// Null while the Text editor replaces the cursor.
		return cursor == null ? null : new Cell(table, table.indexOf(cursor.getRow()), cursor.getColumn());
	}

	public Text getCellEditorControl()
	{
		return cursor == null ? txtEdit : null;
	}

	public static class Cell
	{
		public final int row;
		public final int column;
		private final Table table;

		public Cell(final Table table, final int row, final int column)
		{
			this.table = table;
			this.row = row;
			this.column = column;
		}

		public String getText()
		{
			try
			{
				return table.getItem(row).getText(column);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
	}

	public int getRowLimit()
	{
		return rowLimit;
	}

	public void setRowLimit(final int rowLimit)
	{
		this.rowLimit = rowLimit;
	}

	private boolean saveChanges()
	{
		return saveChanges(true);
	}

	/**
	 * Returns true when nothing was modified; with makeVisible the table repaints and the cursor
	 * is reselected on its cell.
	 */
	private boolean saveChanges(final boolean makeVisible)
	{
		saveCalled = true;
		if (!resultsetModifier.isModified())
		{
			return true;
		}
		boolean success = resultsetModifier.update();
		if (makeVisible)
		{
			table.redraw();
			TableItem row = cursor.getRow();
			int column = cursor.getColumn();
			cursor.setSelection(row, column);
			cursor.setFocus();
		}
		return success;
	}

	private void showContextMenu()
	{
		// Passes the column order so the menu can follow the visual column order.
		new DatasetContextMenu(ds, new int[] {}, table.getColumnOrder()).show(table);
	}

	private class ExtendedTableCursor extends TableCursor implements Listener
	{
		private ExtendedTableCursor(final Table table, final int style)
		{
			super(table, style);
			// A display filter sees each key before the TableCursor's own handling, so Home, End
			// and Left can be overridden.
			getDisplay().addFilter(SWT.KeyDown, this);
			addDisposeListener(new DisposeListener() {
				public void widgetDisposed(final DisposeEvent event)
				{
					event.display.removeFilter(SWT.KeyDown, ExtendedTableCursor.this);
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(final MouseEvent mouseEvent)
				{
					// Views are read-only, so double-click or Enter on a CLOB cell opens the
					// dialog to show its contents.
					if (dbo instanceof IMView && isClobColumn())
                    {
						cursorCell = new Cell(table, table.indexOf(getRow()), getColumn());
						openClobEditor();
                    }
				}
			});
		}

		public void handleEvent(final Event event)
		{
			// Only unmodified keys aimed at this cursor are handled.
			if (event.widget != this || event.stateMask != 0)
			{
				return;
			}
			if (event.keyCode == SWT.HOME)
			{
				int targetColumn = getPreviousColumn(0);
				if (targetColumn > 0)
				{
					setSelection(getRow(), targetColumn);
					redrawLeftColumn(targetColumn);
				}
				event.type = 0;
			}
			else if (event.keyCode == SWT.END)
			{
				int targetColumn = getNextColumn(table.getColumnCount() - 1);
				if (targetColumn > 0)
				{
					setSelection(getRow(), targetColumn);
				}
				event.type = 0;
			}
			else if (event.keyCode == SWT.ARROW_LEFT && getPreviousColumn(0) == getColumn())
			{
				event.type = 0;
			}
			else if (isClobColumn() && dbo instanceof IMView && (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR))
			{
				cursorCell = new Cell(table, table.indexOf(getRow()), getColumn());
				openClobEditor();
			}
		}

		// Ignore focus requests once disposed
		@Override
		public boolean setFocus()
		{
			// Focus requests can arrive after the editor or a sort has disposed this cursor.
			if (!isDisposed())
			{
				return super.setFocus();
			}
			return false;
		}
	}
}
