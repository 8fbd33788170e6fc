/*
 * Callbacks for DatasetConverter, called in order beginConvert, getColumns, then per row beginRow,
 * convertValue for each column, endRow, and finally endConvert, which is skipped if a step throws.
 */
package com.raldaro.toadext.sql.dataset;

import java.util.List;

public abstract interface IDatasetConverterStrategy {
    public abstract List<DatasetColumn> getColumns(IDataset dataset);

    public abstract void beginConvert();

    public abstract void beginRow();

    public abstract void convertValue(DatasetColumn column, String value) throws DatasetConversionException;

    public abstract void endRow();

    public abstract void endConvert();
}
