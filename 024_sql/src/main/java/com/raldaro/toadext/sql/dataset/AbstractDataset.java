/*
 * Holds a query result in memory as column metadata plus rows of Object arrays, with one cursor
 * and change events for listeners. fetch hands a ResultSetReader to the executor, which builds the
 * columns from result-set metadata and then adds rows through createRow. Along the way it fires
 * START_FETCH, a ROW_ADDED event per row, and FINISH_FETCH. Columns can only be added while no
 * rows exist. Edits through put, append, insert and remove also fire events. The listener list is
 * created on the first addListener. Subclasses supply date reading and value-to-text conversion.
 */
package com.raldaro.toadext.sql.dataset;

import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.ISqlRunnable;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.dataset.IDatasetListener.DatasetEventType;
import com.raldaro.toadext.util.ListenerList;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataset implements IDataset {

    /**
     * Maps each column key to its zero-based index. Duplicate result-set names get a numeric
     * suffix here, so the key count always equals the column count.
     */
    final Map<String, Integer> names = new HashMap<String, Integer>();

    final List<DatasetColumn> columns = new ArrayList<DatasetColumn>();

    /**
     * Each element is an Object[] sized to the column count at the moment the row was created.
     */
    final List<Object> rows = new ArrayList<Object>();

    /**
     * The cursor holds a row index, or BOF or EOF when it is outside the rows.
     */
    private int row = BOF;

    private ListenerList<IDatasetListener> listeners;

    protected AbstractDataset() {
    }

    public void fetch(final ISqlExecutor executor, final ResultSet rs) {
        // Rows are dropped first so that the reader's addColumn calls, which fail while rows
        // exist, can succeed. A null result set leaves the dataset with no columns and no rows.
        clear();
        columns.clear();
        names.clear();
        if (rs != null) {
            executor.run(new ResultSetReader(rs));
        }
    }

    /**
     * Adds new row with null values for all columns. Then reads the values for
     * it from the result set.
     * 
     * @param rs Result set.
     */
    void createRow(ResultSet rs, ISqlExecutor executor) throws SQLException, IOException {
        // Each cell is stored through put, so every value read also fires VALUE_CHANGED.
        // Result-set columns are 1-based, hence i + 1.
        rows.add(new Object[getColumnCount()]);
        int j = getRowCount() - 1;
        for (int i = 0; i < names.size(); i++) {
            put(j, i, getObject(rs, i + 1, columns.get(i).dataType, executor));
        }
    }

    protected final Object getObject(ResultSet rs, int columnIndex, int dataType, ISqlExecutor executor) throws SQLException, IOException {
        // Without an executor, the driver's plain getObject is used. Otherwise the executor
        // converts the value according to the column's SQL type.
        return executor != null ? executor.getObject(rs, columnIndex, dataType) : rs.getObject(columnIndex);
    }

    public void clear() {
        rows.clear();
        row = BOF;
        // A row index of -1 marks the removal of all rows rather than one.
        fireEvent(new DatasetEvent(this, DatasetEventType.ROW_REMOVED, -1));
    }

    public final void addColumn(String name, int dataType, int precision, int scale, boolean nullable) {
        // Columns are fixed once any row exists, because the existing row arrays could not hold an
        // extra value.
        if (getRowCount() > 0) {
            throw new IllegalStateException();
        }
        // A duplicate name gets the first free suffix starting at 2. For example, three columns
        // named ID are keyed ID, ID2 and ID3, while each DatasetColumn keeps the plain name ID.
        if (names.get(name) != null) {
            int i = 2;
            while (names.get(name + i) != null) {
                i++;
            }
            names.put(name + i, names.size());
        } else {
            names.put(name, names.size());
        }
        columns.add(new DatasetColumn(name, dataType, precision, scale, nullable));
    }

    public List<DatasetColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public int append(final Object... values) {
        int n = getRowCount();
        // Fewer values than columns leave the remaining cells null; more values than columns throw
        // ArrayIndexOutOfBoundsException. Each value fires VALUE_CHANGED before the single
        // ROW_ADDED event.
        rows.add(new Object[getColumnCount()]);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                put(n, i, values[i]);
            }
        }
        fireEvent(new DatasetEvent(this, DatasetEventType.ROW_ADDED, n));
        return n;
    }

    public int insert() {
        // Inserts at the cursor position without moving the cursor.
        return insert(row);
    }

    public int insert(int row) {
        // An empty dataset with the cursor at 0 is treated as BOF, so the row goes to index 0
        // instead of failing checkRow.
        if (row == 0 && getRowCount() == 0) {
            row = BOF;
        }
        if (row == EOF) {
            return append();
        } else if (row == BOF) {
            rows.add(0, new Object[getColumnCount()]);
            fireEvent(new DatasetEvent(this, DatasetEventType.ROW_ADDED, 0));
            return 0;
        } else {
            // A row inserted at an existing index takes that index and pushes the old row and
            // those after it down by one.
            checkRow(row);
            rows.add(row, new Object[getColumnCount()]);
            fireEvent(new DatasetEvent(this, DatasetEventType.ROW_ADDED, row));
            return row;
        }
    }

    public void remove() {
        remove(row); // changes this.row
    }

    public void remove(int row) {
        checkRow(row);
        // The event goes out before the removal, so listeners can still read the row that is
        // leaving.
        fireEvent(new DatasetEvent(this, DatasetEventType.ROW_REMOVED, row));
        rows.remove(row);
        // For example, with three rows and the cursor at index 2, removing any row leaves two
        // rows. Index 2 is then past the end, so the cursor becomes EOF.
        if (this.row == getRowCount()) { // move cursor
            this.row = EOF;
        }
    }

    void checkRow(int n) {
        // Only indexes from 0 to the row count minus one pass this check.
        if (!(n < getRowCount() && n >= 0)) {
            throw new IllegalArgumentException();
        }
    }

    public void put(final int column, final Object value) {
        put(row, column, value);
    }

    public void put(final int row, final int column, final Object value) {
        // The row array is changed in place, and the event carries the old value. A bad row or
        // column index throws the list's or the array's index exception.
        Object[] array = (Object[]) rows.get(row);
        Object oldValue = array[column];
        array[column] = value;
        fireEvent(DatasetEventType.VALUE_CHANGED, row, column, oldValue);
    }

    /**
     * Tests if column exists.
     * 
     * @param name Column name.
     * @return <i>true</i> if column of given name exists.
     */
    public boolean exists(String name) {
        return names.get(name) != null;
    }

    public boolean next() {
        // The cursor advances only while a later row exists. On the last row, or from any position
        // below BOF, it switches to EOF and returns false.
        if (row < getRowCount() - 1 && row >= BOF) {
            row++;
            return true;
        } else {
            row = EOF;
            return false;
        }
    }

    public int getRow() {
        return row;
    }

    public void setRow(final int row) {
        // Only BOF skips the range check; any other value must be an existing row index.
        if (row != BOF) {
            checkRow(row);
        }
        this.row = row;
    }

    public int getRowCount() {
        return rows.size();
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public String getString(int column) {
        return (String) get(column);
    }

    public Date getDate(int column) {
        return getDate(getColumn(column).name);
    }

    public abstract Date getDate(String name);

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, final int defaultValue) {
        // Numeric cells are expected to be BigDecimal. intValue drops the fraction, so 7.9 reads
        // as 7; a null cell gives the default.
        BigDecimal value = (BigDecimal) get(name);
        return value == null ? defaultValue : value.intValue();
    }

    public int getInt(int column) {
        BigDecimal value = (BigDecimal) get(column);
        return value == null ? 0 : value.intValue();
    }

    public <T> T get(String name) {
        // An unknown name yields a null index, and unboxing it throws NullPointerException.
        return (T) get(names.get(name));
    }

    public <T> T get(int column) {
        // Reads from the row under the cursor.
        return (T) get(row, column);
    }

    public Object get(final int row, final int column) {
        return ((Object[]) rows.get(row))[column];
    }

    public String toString(int row, int column) {
        return toString(get(row, column));
    }

    public abstract String toString(Object object);

    public int getColumnCount() {
        return names.size();
    }

    public DatasetColumn getColumn(int index) {
        return columns.get(index);
    }

    public final void addListener(IDatasetListener listener) {
        if (listeners == null) {
            listeners = new ListenerList<IDatasetListener>();
        }
        listeners.add(listener);
    }

    public final void removeListener(IDatasetListener listener) {
        listeners.remove(listener);
    }

    protected final void fireEvent(DatasetEventType type, int row, int column, Object oldValue) {
        if (listeners != null) {
            fireEvent(new DatasetEvent(this, type, row, column, oldValue));
        }
    }

    protected void fireEvent(final DatasetEvent event) {
        if (listeners != null) {
            for (IDatasetListener l : listeners) {
                l.handleEvent(event);
            }
        }
    }

    public int sort(final int column, final boolean descending, final int row, final ISqlValueComparator comparator) {
        final int direction = descending ? -1 : 1;
        // The row array itself is remembered so its new position can be found after sorting;
        // indexOf on arrays matches by identity.
        Object selectedRow = rows.get(row);
        Collections.sort(rows, new Comparator<Object>() {

            public int compare(Object r1, Object r2) {
                Object v1 = ((Object[]) r1)[column];
                Object v2 = ((Object[]) r2)[column];
                // direction flips the comparator's sign. When descending, 3 compared with 5 gives
                // -1 times -1, which is 1, so 5 sorts first. Collections.sort is stable, so rows
                // with equal values keep their relative order.
                return comparator.compare(v1, v2) * direction;
            }

        });
        return rows.indexOf(selectedRow);
    }

    public int reverse(final int row) {
        checkRow(row);
        Collections.reverse(rows);
        // The mirrored index is returned. For example, with 10 rows, index 2 ends up at 10 - 2 - 1
        // = 7.
        return rows.size() - row - 1;
    }

    /**
     * The runnable handed to the executor by fetch. It fills the enclosing dataset's columns and
     * rows from one result set.
     */
    final class ResultSetReader implements ISqlRunnable {

        private final ResultSet rs;

        ResultSetReader(final ResultSet rs) {
            this.rs = rs;
        }

        public void run(final ISqlExecutor executor) throws Exception {
            AbstractDataset dataSet = AbstractDataset.this;
            try {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Only columnNullable counts as nullable; unknown nullability is stored as not
                    // nullable.
                    boolean nullable = meta.isNullable(i) == ResultSetMetaData.columnNullable;
                    addColumn(meta.getColumnName(i), meta.getColumnType(i), getPrecision(meta, i), meta.getScale(i), nullable);
                }
                fireEvent(new DatasetEvent(dataSet, DatasetEventType.START_FETCH, -1));
                while (rs.next()) {
                    createRow(rs, executor);
                    int row = getRowCount() - 1;
                    // The event carries row + 1, which is the new row count. A listener that sets
                    // cancel stops the read, and the rows read so far are kept.
                    DatasetEvent event = new DatasetEvent(dataSet, DatasetEventType.ROW_ADDED, row + 1);
                    fireEvent(event);
                    if (event.cancel) {
                        break;
                    }
                    // Memory is checked on row indexes 0, 100, 200 and so on. If usage is still at
                    // or above 90 percent after one garbage collection request, the fetch stops
                    // with an SqlExecutionException that names the row index reached.
                    if (row % 100 == 0) {
                        if (!hasEnoughMemory()) {
                            System.gc();
                            // A bit strict solution: stop processing;
                            if (!hasEnoughMemory()) {
                                throw new SqlExecutionException("Not enough free memory, result limited to " + row + " rows.", null);
                            }
                        }
                    }
                }
            } finally {
                // FINISH_FETCH fires even when the read fails, is cancelled or runs out of memory.
                fireEvent(new DatasetEvent(dataSet, DatasetEventType.FINISH_FETCH, -1));
            }
        }

        int getPrecision(final ResultSetMetaData meta, final int column) throws SQLException {
            // BLOBs may have unlimited size, so their precision is given as -1
            return meta.getColumnType(column) == Types.BLOB ? -1 : meta.getPrecision(column);
        }

        private boolean hasEnoughMemory() {
            Runtime r = Runtime.getRuntime();
            // Compares used heap with the maximum heap as a percentage. For example, 950 MB used
            // of 1000 MB gives 95, which fails the under-90 test.
            return (r.totalMemory() - r.freeMemory()) * 100L / r.maxMemory() < 90;
        }
    }
}
