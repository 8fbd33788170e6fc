/*
 * Shows a JDBC result set in a virtual SWT table wrapped as a JFace viewer. Rows are loaded on a
 * background ReadThread into a ScrollableDataset, and the table pulls cell text from that dataset
 * on demand. setInput closes the previous result set, asks any running fetch to stop and calls
 * startThread, which rebuilds the columns and starts a new fetch; dataset events then grow the
 * table's item count on the UI thread every 100 rows and when the fetch ends. Table column 0 is a
 * hidden zero-width column, so table column n shows dataset column n - 1 throughout. A TableCursor
 * subclass adds keyboard navigation that skips zero-width columns, row selection, copying and a
 * CLOB viewer, and header clicks sort the finished dataset.
 */
package com.raldaro.toadext.editors.sql;

import com.raldaro.toadext.editors.util.ClobEditor;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.dataset.DatasetAdapter;
import com.raldaro.toadext.sql.dataset.DatasetEvent;
import com.raldaro.toadext.sql.dataset.IDatasetListener;
import com.raldaro.toadext.sql.dataset.ScrollableDataset;
import com.raldaro.toadext.ui.util.Hourglass;
import com.raldaro.toadext.ui.viewer.DatasetContextMenu;
import com.raldaro.toadext.ui.viewer.ViewerUtil;
import com.raldaro.toadext.util.IThreadListener;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.IThemeManager;

class ResultsetViewer extends Viewer {
      private static final Logger logger = Logger.getLogger(ResultsetViewer.class);
      /**
       * Key of the theme font applied to the table at construction and again on every theme
       * property change.
       */
      private static final String RESULT_FONT = "com.raldaro.toadext.theme.resultFont";
      /**
       * Lock held by ReadThread for the whole fetch; startThread takes it around clearTable, so
       * clearing waits until no fetch holds it.
       */
      private final Object sync = new Object();
      private final Table table;
      /**
       * Replaced by a new instance on each startThread; dsListener is moved from the old instance
       * to the new one.
       */
      private ScrollableDataset ds;
      /**
       * Last started fetch thread; header sorting runs only when it exists and has ended.
       */
      private ReadThread thread;
      private IThreadListener threadListener;
      private ResultSet rs;
      private ISqlExecutor executor;
      /**
       * Shared stop flag: setInput, cancelQuery and a disposed table raise it, startFetch resets
       * it, and rowAdded hands it to the dataset through event.cancel, so a stop takes effect only
       * when the next row arrives.
       */
      private boolean cancelFetch = false;
      private boolean readonly = false;
      /**
       * rowAdded compares this with the row count by equality, so a value of 0 only matches a
       * count of 0.
       */
      private int rowLimit = 0;
      private final IThemeManager themeManager;
      /**
       * Reacts to any theme property change, not only the result font, by reloading the font and
       * repainting at once; added in the constructor and removed in dispose.
       */
      IPropertyChangeListener themeChangedListener = new IPropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent event) {
          Font font = themeManager.getCurrentTheme().getFontRegistry().get(RESULT_FONT);
          table.setFont(font);
          table.redraw();
          table.update();
        }
      };
      /**
       * Text shown for SQL nulls, reread from the preferences on each setInput.
       */
      private String nullValue;
      /**
       * Receives fetch events on the fetch thread; table updates are posted to the UI thread with
       * asyncExec.
       */
      private final IDatasetListener dsListener = new DatasetAdapter() {
        // Runs on the UI thread and sizes the virtual table to the row count at run time, which
        // may have grown since it was posted. Columns are packed and the cursor reset only while
        // the count is 1 to 100, so a 250-row fetch packs at the 100-row refresh but not at 200 or
        // at the final 250.
        private final Runnable refreshTable = new Runnable() {
          public void run() {
            int rowCount = ds.getRowCount();
            if (!table.isDisposed()) {
              table.setItemCount(rowCount);
              if (rowCount <= 100 && rowCount > 0) {
                ViewerUtil.packAllColumns(table, 0);
                table.deselectAll();
                if (cursor != null && !cursor.isDisposed()) {
                  // Row 0, first visible data column: getNextColumn(1) skips zero-width columns
                  // from column 1's display position.
                  cursor.setSelection(0, getNextColumn(1));
                }

              }
            }
          }
        };

        @Override
        public void startFetch(DatasetEvent event) {
          // Clears a stop request left by setInput so the new fetch can run.
          cancelFetch = false;
          if (threadListener != null) {
            threadListener.onStart(null);
          }
        }

        @Override
        public void finishFetch(DatasetEvent event) {
          if (table.isDisposed()) {
            cancelFetch = true;
          } else {
            // The final refresh shows rows past the last multiple of 100, e.g. rows 201 to 250 of
            // a 250-row fetch.
            table.getDisplay().asyncExec(refreshTable);
          }
          if (threadListener != null) {
            threadListener.onStop(null);
          }
        }

        @Override
        public void rowAdded(DatasetEvent event) {
          // With rowLimit 500 the 500th row raises the flag; no refresh is posted for that row,
          // the finishFetch refresh shows it.
          if (table.isDisposed() || ds.getRowCount() == rowLimit) {
            cancelFetch = true;
          } else {
            // Refreshing only on every 100th row limits UI-thread work; rows in between appear at
            // the next refresh.
            if (ds.getRowCount() % 100 == 0) {
              table.getDisplay().asyncExec(refreshTable);
            }
          }
          event.cancel = cancelFetch;
        }
      };

      /**
       * Its display-wide KeyDown filter handles Home, End and Enter before any widget listener,
       * while cursorListener runs after TableCursor's own key handling.
       */
      private class ExtendedTableCursor extends TableCursor implements Listener {
        private ExtendedTableCursor(Table table, int style) {
          super(table, style);
          setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
          setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
          // A display filter sees the key before the cursor does; the dispose listener below
          // removes it again.
          getDisplay().addFilter(SWT.KeyDown, this);
          addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent event) {
              event.display.removeFilter(SWT.KeyDown, ExtendedTableCursor.this);
            }
          });

          addListener(SWT.MenuDetect, new Listener() {
            public void handleEvent(Event event) {
              showContextMenu((Control) event.widget);
            }
          });
          addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent event) {
              openClobEditor();
            }
          });
          addListener(SWT.KeyDown, cursorListener);
          addListener(SWT.KeyUp, cursorListener);
          addListener(SWT.Traverse, cursorListener);
        }

        /**
         * Reads the full value from the dataset rather than the item text, so a value cut to 1024
         * characters in the table opens whole; the cursor column minus 1 skips the hidden column.
         */
        private void openClobEditor() {
          if (isClobColumn()) {
            String text = ds.toString(table.indexOf(getRow()), getColumn() - 1);
            new ClobEditor("CLOB Viewer", text, true).open();
          }
        }

        private boolean isClobColumn() {
          // Decided by the dataset column's JDBC type; only Types.CLOB counts.
          if (ds.getColumn(getColumn() - 1).dataType == Types.CLOB) {
            return true;
          }
          return false;
        }

        public void handleEvent(Event event) {
          // The filter sees every KeyDown on the display; it acts only on keys sent to this cursor
          // with no modifier held.
          if (event.widget == this && event.stateMask == SWT.None) {
            if (event.keyCode == SWT.HOME) {
              // getPreviousColumn(0) yields the first visible data column in display order.
              int c = getPreviousColumn(0);
              if (c > 0) {
                setSelection(getRow(), c);
                redrawLeftColumn(c);
              }
              // Setting the type to SWT.None drops the event after the filter, so TableCursor's
              // own Home handling does not run.
              event.type = SWT.None;
            } else if (event.keyCode == SWT.END) {
              // If the last created column has zero width, getNextColumn falls back to the nearest
              // visible column before it.
              int c = getNextColumn(table.getColumnCount() - 1);
              if (c > 0) {
                setSelection(getRow(), c);
              }
              event.type = SWT.None;
            } else if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) {
              // Enter on a CLOB cell does what a double click does.
              if (isClobColumn()) {
                openClobEditor();
              }
            }
          }
        }
      }

      private TableCursor cursor;
      /**
       * Handles the cursor's KeyDown, KeyUp and Traverse events; closeTableCursor detaches it
       * before each dispose.
       */
      private final Listener cursorListener = new Listener() {
        // Row index under the cursor when Shift was pressed, the anchor for Shift range selection.
        private int startSelect;

        public void handleEvent(Event event) {
          switch (event.type) {
            case SWT.KeyDown:
              handleKeyDown(event);
              break;
            case SWT.KeyUp:
              handleKeyUp(event);
              break;
            case SWT.Traverse:
              handleTraverse(event);
              break;
          }
        }

        private void handleKeyUp(Event event) {
          // Copies on key release with exactly Ctrl held, taking the text shown in the cell, so a
          // value cut to 1024 characters is copied cut; a clipboard is opened and disposed for
          // each copy.
          if (event.stateMask == SWT.CTRL && event.keyCode == 'c') {
            String text = cursor.getRow().getText(cursor.getColumn());
            Clipboard clipboard = new Clipboard(Display.getCurrent());
            clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
            clipboard.dispose();
          }
        }

        private void handleKeyDown(Event event) {
          if (event.keyCode == SWT.SHIFT) {
            startSelect = table.indexOf(cursor.getRow());
            return;
          }
          // Keys with exactly Ctrl held skip the switch and reach the selection reset at the end.
          if (event.stateMask != SWT.CTRL) {
            int index = table.indexOf(cursor.getRow());

            switch (event.keyCode) {
              case SWT.ARROW_DOWN:
              case SWT.ARROW_UP:
              case SWT.PAGE_DOWN:
              case SWT.PAGE_UP:
                // With Shift, rows from the anchor to the current row are added, e.g. anchor 3 and
                // cursor 7 select rows 3 to 7; without Shift the selection is left as it is.
                if (event.stateMask == SWT.SHIFT) {
                  int min = Math.min(startSelect, index);
                  int max = Math.max(startSelect, index);
                  for (int i = min; i <= max; i++) {
                    table.select(i);
                  }
                  return;
                }
                return;
              case SWT.ARROW_LEFT:
                // The cursor has already moved when this runs; if it landed on a zero-width column
                // this moves on left to the nearest visible one, else it stays.
                int c = getPreviousColumn(cursor.getColumn());
                if (c > 0) {
                  cursor.setSelection(cursor.getRow(), c);
                  redrawLeftColumn(c);
                }
                return;
              case SWT.ARROW_RIGHT:
                // Likewise, a zero-width landing column is skipped to the next visible one.
                c = getNextColumn(cursor.getColumn());
                if (c > 0) {
                  cursor.setSelection(cursor.getRow(), c);
                }
                return;
              case SWT.SPACE:
                if (table.isSelected(index)) {
                  table.deselect(index);
                } else {
                  table.select(index);
                }
                return;
              // Tab moves one column right and Shift+Tab one column left, skipping zero-width
              // columns; from column 1 Shift+Tab falls back to the first visible column.
              case SWT.TAB:
                if (event.stateMask == SWT.SHIFT && cursor.getColumn() > 0) {
                  int index1 = getPreviousColumn(cursor.getColumn() - 1);
                  if (index1 > 0) {
                    cursor.setSelection(cursor.getRow(), index1);
                    redrawLeftColumn(index1);
                  }
                } else if (event.stateMask == SWT.None && cursor.getColumn() + 1 < table.getColumnCount()) {
                  int index1 = getNextColumn(cursor.getColumn() + 1);
                  if (index1 > 0) {
                    cursor.setSelection(cursor.getRow(), index1);
                  }
                }
                return;
            }
          }

          // Any other key scrolls the cursor's row into view via setSelection and then drops the
          // whole row selection.
          if (event.keyCode != SWT.SHIFT && event.keyCode != SWT.CTRL) {
            table.setSelection(cursor.getRow());
            table.deselectAll();
          }
        }

        private void handleTraverse(Event event) {
          // Tab traversal is cancelled so focus stays in the cursor and the KeyDown handling moves
          // it.
          event.doit = event.keyCode != SWT.TAB;
        }
      };

      /**
       * Per-column direction flags indexed like table columns, hidden column 0 included;
       * reallocated in startThread.
       */
      private boolean[] sortDescending;
      /**
       * Table index of the last sorted column; -1 after each new fetch, so the first header click
       * sorts rather than reverses.
       */
      private int sortColumn;
      private final SelectionListener columnSelectionListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          TableColumn column = (TableColumn) event.getSource();
          Table table = column.getParent();
          // Clicks are ignored before any fetch, while the fetch thread runs, and when the table
          // is empty.
          if (thread != null && !thread.isAlive()) {
            if (table.getItemCount() > 0) {
              final int itemCount = table.getItemCount();
              int colIdx = table.indexOf(column);
              int r;
              Hourglass.on();
              try {
                // Clicking the sorted column again reverses the order and flips its flag; another
                // column is sorted with the database's value comparator. Both return r, the new
                // index of the row under the cursor.
                if (colIdx == sortColumn) {
                  r = ds.reverse(table.indexOf(cursor.getRow()));
                  sortDescending[colIdx] = !sortDescending[colIdx];
                } else {
                  ISqlValueComparator valueComparator = MConnection.getConnection(executor).getDatabaseAdapter()
                      .getSqlValueComparator();
                  r = ds.sort(colIdx - 1, false, table.indexOf(cursor.getRow()), valueComparator);
                  sortColumn = colIdx;
                }
              } finally {
                Hourglass.off();
              }
              // The cursor's column is saved so the rebuilt cursor lands on the same column and,
              // at r, the same row.
              int colNum = cursor.getColumn();
              closeTableCursor();
              // Dropping the count to 0 and back discards every cached virtual item, so all rows
              // are fetched again through SetData in the new order.
              table.setItemCount(0);
              table.setItemCount(itemCount);
              table.setSortColumn(column);
              table.setSortDirection(sortDescending[colIdx] ? SWT.DOWN : SWT.UP);
              createTableCursor();
              cursor.setSelection(r, colNum);
              cursor.setFocus();
            }
          }
        }
      };

      /**
       * Finds the given table column's display position and walks right to the first column with
       * non-zero width. Past the end it returns the first displayed column for column 0 or 1, else
       * searches left. Example with order [0,1,2,3] and widths 0,50,0,60: column 2 gives 3; were
       * column 3 also zero wide, column 3 would give 1.
       */
      private int getNextColumn(int column) {
        int pos = getColumnIndex(column);
        int columnCount = table.getColumnCount();
        int[] columnOrder = table.getColumnOrder();
        while (pos < columnCount && table.getColumn(columnOrder[pos]).getWidth() == 0) {
          pos++;
        }
        if (column <= 1 && pos == columnCount) {
          return columnOrder[0];
        } else if (pos == columnCount) {
          return getPreviousColumn(column);
        } else {
          return columnOrder[pos];
        }
      }

      /**
       * Walks left in display order to the first non-zero-width column, searching right if none is
       * found. Column 0 starts from the second displayed column and so yields the first visible
       * data column; callers accept only results above 0.
       */
      private int getPreviousColumn(int column) {
        int[] columnOrder = table.getColumnOrder();
        if (column == 0) {
          return getNextColumn(columnOrder[1]);
        }
        int pos = getColumnIndex(column);
        while (pos >= 0 && table.getColumn(columnOrder[pos]).getWidth() == 0) {
          pos--;
        }
        if (pos < 0) {
          return getNextColumn(column);
        } else {
          return columnOrder[pos];
        }
      }

      /**
       * E.g. with order [0,2,1], column 1 is at position 2; an index absent from the order throws
       * IllegalArgumentException.
       */
      private int getColumnIndex(int column) {
        int[] columnOrder = table.getColumnOrder();
        for (int i = 0; i < columnOrder.length; i++) {
          if (columnOrder[i] == column) {
            return i;
          }
        }
        throw new IllegalArgumentException();
      }

      public ResultsetViewer(final Composite parent) {
        table = new Table(parent, SWT.VIRTUAL | SWT.FLAT | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        themeManager = PlatformUI.getWorkbench().getThemeManager();
        Font font = themeManager.getCurrentTheme().getFontRegistry().get(RESULT_FONT);
        table.setFont(font);
        themeManager.addPropertyChangeListener(themeChangedListener);
        createTableCursor();
        Display display = table.getDisplay();
        final Color color = new Color(display, 0xF5, 0xF9, 0xFE);
        // Fills one item from the dataset row at the item's index, leaving slot 0 for the hidden
        // column; nulls show nullValue and a 5000-character value shows only its first 1024.
        table.addListener(SWT.SetData, new Listener() {

          public void handleEvent(Event event) {
            try {
              TableItem item = (TableItem) event.item;
              int index = table.indexOf(item);
              String[] text = new String[ds.getColumnCount() + 1];
              for (int i = 0; i < text.length - 1; i++) {
                String s = ds.toString(index, i);
                if (s == null) {
                  text[i + 1] = nullValue;
                } else {
                  if (s.length() > 1024) {
                    text[i + 1] = s.substring(0, 1024);
                  } else {
                    text[i + 1] = s;
                  }
                }
              }
              item.setText(text);
              // Only even rows get the stripe colour, which is disposed with the table.
              if (index % 2 == 0) {
                item.setBackground(color);
              }
            } catch (IndexOutOfBoundsException e) {
            }
          }
        });
        table.addListener(SWT.Dispose, new Listener() {
          public void handleEvent(Event event) {
            color.dispose();
          }
        });
        // Right clicks on the table anchor the menu at the parent; the cursor's own handler
        // anchors it at the cursor.
        table.addListener(SWT.MenuDetect, new Listener() {
          public void handleEvent(Event event) {
            showContextMenu(parent);
          }
        });
        table.addListener(SWT.MouseDown, new Listener() {

          public void handleEvent(Event event) {
            // Clears the selection unless Ctrl or Shift is held or it is a right click while other
            // than exactly one row is selected, so right-clicking with three rows selected keeps
            // them for the menu.
            if ((event.button != 3 || table.getSelectionCount() == 1) && event.stateMask != SWT.CTRL
                && event.stateMask != SWT.SHIFT) {
              table.deselectAll();
            }
          }
        });
      }

      private void showContextMenu(Control control) {
        // The menu gets the dataset, the selected row indices and the current column order.
        DatasetContextMenu contextMenu = new DatasetContextMenu(ds, table.getSelectionIndices(),
            table.getColumnOrder());
        contextMenu.show(control);
      }

      public void setThreadListener(IThreadListener threadListener) {
        this.threadListener = threadListener;
      }

      private void createTableCursor() {
        if (cursor == null) {
          cursor = new ExtendedTableCursor(table, SWT.NONE);
        }
      }

      /**
       * Repaints a strip from the table's left edge, the column's width plus 2 pixels wide, only
       * when the cursor's x is 1.
       */
      private void redrawLeftColumn(int index) {
        if (cursor.getBounds().x == 1) {
          Rectangle bounds = table.getBounds();
          bounds.width = table.getColumn(index).getWidth() + 2;
          table.redraw(0, 0, bounds.width, bounds.height, true);
        }
      }

      public void setReadonly(boolean readonly) {
        this.readonly = readonly;
      }

      public boolean isReadonly() {
        return readonly;
      }

      /**
       * Setting the field to null lets createTableCursor build a new cursor later.
       */
      private void closeTableCursor() {
        if (cursor != null) {
          cursor.removeListener(SWT.KeyDown, cursorListener);
          cursor.removeListener(SWT.KeyUp, cursorListener);
          cursor.removeListener(SWT.Traverse, cursorListener);
          cursor.dispose();
          cursor = null;
        }
      }

      /**
       * Only raises the flag, seen at the next rowAdded; has no effect before any fetch was
       * started.
       */
      public void cancelQuery() {
        if (thread != null) {
          cancelFetch = true;
        }
      }

      /**
       * Disposes columns from last to first so each index stays valid while the count shrinks; the
       * cursor is closed whatever happens and the dataset cleared last.
       */
      private void clearTable() {
        table.setRedraw(false);
        table.setItemCount(0);
        try {
          for (int i = table.getColumnCount() - 1; i >= 0; i--) {
            table.getColumn(i).dispose();
          }
        } finally {
          closeTableCursor();
          table.setRedraw(true);
          if (ds != null) {
            ds.clear();
          }
        }
      }

      public void setInput(Object input) {
        nullValue = ToadextPreferences.instance.getNullValue();
        // Stops a running fetch at its next row before the result set it reads is closed below.
        cancelFetch = true;
        if (input instanceof Input) {
          if (rs != null) {
            try {
              rs.close();
            } catch (SQLException e) {
            }
          }
          rs = ((Input) input).rs;
          executor = ((Input) input).executor;

          if (rs == null) {
            // The table is left empty with a fresh cursor; sortDescending and sortColumn keep
            // their values.
            clearTable();
            createTableCursor();
          } else {
            startThread(rs);
          }
        } else {
          throw new IllegalArgumentException("input must instance of ResultsetViewer.Input");
        }
      }

      /**
       * Waits at most 10 seconds for the previous fetch, then clears while holding sync, which
       * blocks until ReadThread releases it.
       */
      private void startThread(ResultSet rs) {
        if (thread != null) {
          cancelFetch = true;
          try {
            thread.join(10000);
          } catch (InterruptedException e) {
          }
        }
        synchronized (sync) {
          clearTable();
        }
        table.getParent().update();
        if (rs != null) {
          TableColumn column;
          try {
            table.setRedraw(false);
            // Detaching from the old dataset keeps its events from reaching this viewer.
            if (ds != null) {
              ds.removeListener(dsListener);
            }
            ds = new ScrollableDataset(executor.getSqlValueParser());
            ds.addListener(dsListener);
            // hidden leading column, data columns start at index 1
            column = new TableColumn(table, SWT.LEFT);
            column.setWidth(0);
            column.setMoveable(false);
            column.setResizable(false);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
              // NUMERIC columns are right aligned, all others left.
              column = new TableColumn(table, metaData.getColumnType(i) == Types.NUMERIC ? SWT.RIGHT : SWT.LEFT);
              column.setText(metaData.getColumnName(i));
              column.addSelectionListener(columnSelectionListener);
              column.setMoveable(true);
            }
          } catch (SQLException e) {
            // On a metadata error the columns built so far stay and the fetch still starts; redraw
            // and the cursor are restored in finally.
            e.printStackTrace();
          } finally {
            table.setRedraw(true);
            createTableCursor();
          }

          thread = new ReadThread();
          thread.setPriority(Thread.MIN_PRIORITY);
          thread.start();
        }
        // E.g. 4 entries for 3 data columns.
        sortDescending = new boolean[table.getColumnCount()];
        sortColumn = -1;
      }

      public Object getInput() {
        return new Input(executor, rs);
      }

      @Override
      public Table getControl() {
        return table;
      }

      public ISelection getSelection() {
        return new StructuredSelection(table.getSelection());
      }

      public void setSelection(ISelection selection, boolean reveal) {
      }

      /**
       * Passes the current executor and result set back through setInput.
       */
      public void refresh() {
        setInput(getInput());
      }

      public int getRowLimit() {
        return rowLimit;
      }

      public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
      }

      /**
       * Only the theme listener is removed here.
       */
      public void dispose() {
        themeManager.removePropertyChangeListener(themeChangedListener);
      }

      /**
       * Runs one fetch of rs into ds while holding sync; progress reaches dsListener.
       */
      private class ReadThread extends Thread {
        @Override
        public void run() {
          logger.debug("Start Thread");
          synchronized (sync) {
            ds.fetch(executor, rs);
          }
          logger.debug("Stop Thread");
        }
      }

      /**
       * A null result set makes setInput clear the viewer.
       */
      public static class Input {
        final ISqlExecutor executor;
        final ResultSet rs;

        public Input(ISqlExecutor executor, ResultSet rs) {
          this.executor = executor;
          this.rs = rs;
        }
      }

      /**
       * Text shown in the cursor's cell, or null when the cursor has no row.
       */
      public String getSelectionText() {
        return cursor.getRow() == null ? null : cursor.getRow().getText(cursor.getColumn());
      }

    }
