/*
 * Makes foreign-key cells in a result table act as links. Holding Ctrl over a cell whose column
 * belongs to a foreign key of the viewed table turns the cell blue and underlined, and Ctrl+click
 * opens the referenced table filtered to the rows this row points to. The mouse handler maps the
 * pointer to a row and column and looks up matching keys; on a click, a popup menu lets the user
 * choose when more than one key applies. lastCell and lastColor track the highlighted cell so its
 * look can be restored. The underlined font is created here and disposed with the widget.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.editors.viewer.AbstractResultsetViewer;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.models.MForeignKey;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.CommaSeparatedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

class ConstraintAutoFilter implements Listener {
	private final IMTable filterTable;
	private final Table widget;
	private AbstractResultsetViewer.Cell lastCell;
	private Color lastColor;
	private Font font;
	
	ConstraintAutoFilter(AbstractResultsetViewer viewer) {
		// The viewer input must be an IMTable, or the cast throws ClassCastException.
		filterTable = (IMTable)viewer.getInput();
		widget = viewer.getControl();
		FontData data = widget.getFont().getFontData()[0];
		// Set the underline flag on the platform font data via reflection; fall back to the plain font
		try {
			Object _data = data.getClass().getDeclaredField("data").get(data);
			_data.getClass().getSuperclass().getDeclaredField("lfUnderline").set(_data, Byte.valueOf("1"));
			font = new Font(widget.getDisplay(), data);
		} catch (Throwable e) {
			// The fallback font is a plain copy of the widget font, so the highlight then shows by
			// colour only.
			font = new Font(widget.getDisplay(), widget.getFont().getFontData());
		}
		hookControl();
	}
	
	private void hookControl() {
		widget.addListener(SWT.MouseMove, this);
		widget.addListener(SWT.MouseUp, this);
		// This listener frees the font created here; unhookControl leaves it registered, so the
		// font lives until the widget is disposed.
		widget.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				font.dispose();
				widget.removeListener(SWT.Dispose, this);
			}
		});
	}
	
	public void unhookControl() {
		widget.removeListener(SWT.MouseMove, this);
		widget.removeListener(SWT.MouseUp, this);
	}
	
	private IMTable getTable() {
		return filterTable;
	}
	
	public void handleEvent(Event event) {
		final Table table = (Table)event.widget;
		
		AbstractResultsetViewer.Cell currentCell = null;
		// In the returned point, x is the row index and y the column index, as the uses below
		// show.
		Point p = AbstractResultsetViewer.getCellAtPoint(table, new Point(event.x, event.y));		
		if (p != null) {
			TableItem item = table.getItem(p.x);
			List<MForeignKey> fks = getForeignKeys(p.y);
			
			switch (event.type) {
			case SWT.MouseMove: {
				// The equality is exact, so Ctrl combined with another modifier or a pressed mouse
				// button does not count.
				if ((event.stateMask == SWT.CTRL) && !fks.isEmpty())
					currentCell = new AbstractResultsetViewer.Cell(table, p.x, p.y);
				break;
			}
			case SWT.MouseUp:
				// doit is cleared after handling, even when no key is chosen, so listeners that
				// check it later skip this click.
				if (event.doit && (event.stateMask == SWT.CTRL) && !fks.isEmpty()) {
					final MForeignKey fk = selectForeignKey(item.getParent(), fks);
					if (fk != null)
						showReferencedData(item, fk);
					event.doit = false;
				}
				break;
			}
		}
	
		// Cells are compared by reference; each qualifying move creates a new Cell, so even
		// staying on one cell restores its look and applies the highlight again.
		if (lastCell != currentCell) {
			if (lastCell != null) {
				table.getItem(lastCell.row).setFont(lastCell.column, table.getFont());
				table.getItem(lastCell.row).setForeground(lastCell.column, lastColor);
			}
			lastCell = currentCell;
			// Reset so that a colour saved from an earlier cell is never applied to the next one.
			lastColor = null;
			if (currentCell != null) {
				TableItem item = table.getItem(p.x);
				// The saved colour may be null; passing null to setForeground later restores the
				// default colour.
				lastColor = item.getForeground(currentCell.column);
				item.setFont(currentCell.column, font);
				item.setForeground(currentCell.column, Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
			}
		}
	}
	
	/**
	 * Table column c shows model column c - 1, because the first table column holds no model
	 * column; e.g. table column 3 reads getColumns().get(2).
	 */
	private List<MForeignKey> getForeignKeys(int c) {
		List<MForeignKey> fks = new ArrayList<MForeignKey>();
		
		IMTable table = getTable();
		MColumn column = table.getColumns().get(c - 1);
		for (MConstraint cc : table.getConstraints()) {
			if (cc instanceof MForeignKey) {
				MForeignKey fk = (MForeignKey)cc;
				for (MForeignKey.Relation rel : fk.getRelations()) {
					if (rel.getColumn() == column)
						fks.add(fk);
				}
			}
		}
		// Sorted by referenced table name, so the choice menu lists the keys alphabetically.
		Collections.sort(fks, new Comparator<MForeignKey>() {
			public int compare(MForeignKey o1, MForeignKey o2) {
				return o1.getReferencedTable().getName().compareTo(o2.getReferencedTable().getName());
			}
		});
		
		return fks;
	}
	
	private void showReferencedData(TableItem item, MForeignKey fk) {
		// sl gathers the key's local columns and ssl the referenced columns, both in relation
		// order, so position n in each pairs up.
		CommaSeparatedList sl = new CommaSeparatedList(false);
		CommaSeparatedList ssl = new CommaSeparatedList(false);
		for (MForeignKey.Relation rel : fk.getRelations()) {
			sl.append(rel.getColumn().getDisplayName());
			ssl.append(rel.getReferencedColumn().getDisplayName());
		}
		// For one relation with local column L referencing R, this builds (R) IN (SELECT L FROM
		// <owning table> WHERE ROWID='<row id>'), which filters the referenced table to the parent
		// row of the clicked row.
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		builder.append(ssl);
		builder.append(") IN (SELECT ");
		builder.append(sl);
		builder.append(" FROM ");
		builder.append(fk.getParent().getDisplayName(true));
		builder.append(" WHERE ROWID='");
		builder.append(filterTable.getConnection().getSqlExecutor().getSqlValueParser().toString(AbstractResultsetViewer.getUniqueID(item)));
		builder.append("')");
		final String where = builder.toString();
		
		Display display = Display.getCurrent();
		// The browser opens asynchronously, after the current mouse event has finished.
		display.asyncExec(new Runnable() {
			public void run() {
				AbstractDBO dbo = (AbstractDBO)fk.getReferencedTable();
				DetailBrowser browser = DetailBrowser.open(dbo.getConnection(), true);
				QueryResultViewer.Context context = new QueryResultViewer.Context(where);
				browser.showDBO(dbo, context, false);
			}
		});
	}
	
	/**
	 * A single key is returned without a menu. Otherwise a popup opens at the cursor and this
	 * method blocks until the popup hides. A selection stores the chosen key as the menu's data;
	 * closing without a choice, or a menu disposed elsewhere, gives null.
	 */
	private MForeignKey selectForeignKey(Control control, List<MForeignKey> fks) {
		if (fks.size() == 1)
			return fks.get(0);
		
		final Menu menu = new Menu(control);
		for (final MForeignKey fk : fks) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(fk.getReferencedTable().getName() + " - " + fk.getName());
			item.setImage(IconFactory.get(fk));
			item.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					menu.setData(fk);
				}
			});
		}
		Display display = control.getDisplay();
		Point p = display.getCursorLocation();
		menu.setLocation(p.x, p.y);
		menu.setVisible(true);
		// Run the event loop until the popup menu closes
		while (!menu.isDisposed() && menu.isVisible()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		MForeignKey fk = null;
		if (!menu.isDisposed()) {
			fk = (MForeignKey)menu.getData();
			menu.dispose();
		}
		return fk;
	}
}
