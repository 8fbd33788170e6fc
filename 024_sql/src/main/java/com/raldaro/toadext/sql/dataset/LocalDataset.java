/*
 * In-memory dataset that is filled only through the shared row operations and rejects fetch from a
 * result set. Values are used as stored, without a parser.
 */
package com.raldaro.toadext.sql.dataset;

import com.raldaro.toadext.sql.ISqlExecutor;

import java.sql.ResultSet;
import java.util.Date;

public final class LocalDataset
        extends AbstractDataset {
    public void fetch(ISqlExecutor executor, ResultSet rs) {
        throw new UnsupportedOperationException("LocalDataset doesn't support fetch operation.");
    }

    public String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public Date getDate(String columnLabel) {
        Object value = get(columnLabel);
        // Any value that is not a Date, null included, gives null instead of a cast error.
        return (value instanceof Date) ? (Date) value : null;
    }
}
