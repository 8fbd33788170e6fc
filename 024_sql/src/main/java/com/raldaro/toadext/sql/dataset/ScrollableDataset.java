/*
 * Dataset that keeps no values itself but reads each cell from a scrollable JDBC result set on
 * demand. rows holds result-set positions, one per row, so reordering rows only permutes those
 * integers. Every read runs through the stored executor and moves the shared cursor under a lock
 * on the result set.
 */
package com.raldaro.toadext.sql.dataset;

import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.ISqlRunnable;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ScrollableDataset
        extends AbstractDataset {
    private ResultSet rs;
    private ISqlExecutor executor;
    private final ISqlValueParser parser;

    public ScrollableDataset(ISqlValueParser parser) {
        this.parser = parser;
    }

    /**
     * The executor and result set are stored before delegating, because every later get reads
     * through them.
     */
    public void fetch(ISqlExecutor executor, ResultSet rs) {
        this.executor = executor;
        this.rs = rs;
        super.fetch(executor, rs);
    }

    void createRow(ResultSet rs, ISqlExecutor executor) throws SQLException, IOException {
        // The new entry is the next zero-based result-set position; e.g. with three rows stored it
        // adds 3 and moves the cursor to row 4, since JDBC absolute() counts from 1.
        int row = getRowCount();
        this.rows.add(Integer.valueOf(row));
        synchronized (rs) {
            rs.absolute(row + 1);
        }
    }

    public Object get(final int row, final int column) {
        // A one-element array lets the anonymous runnable hand back its result, because it cannot
        // assign a local variable.
        final Object[] value = new Object[1];
        this.executor.run(new ISqlRunnable() {
            public void run(ISqlExecutor executor) throws Exception {
                int absolute = ((Integer) ScrollableDataset.this.rows.get(row)).intValue();
                // Locks because positioning and reading are two steps on one shared cursor; column
                // + 1 turns the zero-based index into the one-based JDBC index.
                synchronized (ScrollableDataset.this.rs) {
                    ScrollableDataset.this.rs.absolute(absolute + 1);
                    value[0] = ScrollableDataset.this.getObject(ScrollableDataset.this.rs, column + 1, ScrollableDataset.this.getColumn(column).dataType, executor);
                }
            }
        });
        return value[0];
    }

    public int sort(int column, boolean descending, int currentRow, final ISqlValueComparator comparator) {
        // A factor of -1 flips the comparator's sign, e.g. a result of 1 becomes -1 when sorting
        // in descending order.
        final int direction = descending ? -1 : 1;
        // Remembers the entry under the caller's current row so its new position can be found once
        // sorting is done.
        final Object obj = this.rows.get(currentRow);
        // Restore the natural row order so each position maps to its own result set row
        Collections.sort(this.rows, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((Integer) o1).compareTo((Integer) o2);
            }
        });
        Collections.sort(this.rows, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                // Each comparison calls get twice, so each one runs two reads through the
                // executor.
                Object v1 = ScrollableDataset.this.get(((Integer) o1).intValue(), column);
                Object v2 = ScrollableDataset.this.get(((Integer) o2).intValue(), column);
                return comparator.compare(v1, v2) * direction;
            }
        });

        return this.rows.indexOf(obj);
    }

    public Date getDate(String columnLabel) {
        // Date conversion is left to the parser, because raw values come straight from the result
        // set.
        return this.parser.toDate(get(columnLabel));
    }

    public String toString(Object obj) {
        return this.parser.toString(obj);
    }
}
