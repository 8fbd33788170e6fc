/*
 * Walks every dataset row and passes each chosen cell, turned into a string by the dataset, to a
 * strategy that builds the output. convert wraps the walk in the strategy's begin and end calls
 * and puts the cursor back afterwards. convertRows gets the column list from the strategy and
 * looks up each column's index once before reading any rows.
 */
package com.raldaro.toadext.sql.dataset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetConverter {

    private final IDataset ds;
    private final IDatasetConverterStrategy strategy;

    public DatasetConverter(IDataset ds, IDatasetConverterStrategy strategy) {
        this.ds = ds;
        this.strategy = strategy;
    }

    public void convert() throws DatasetConversionException {
        int row = this.ds.getRow();
        try {
            // Moves the cursor before the first row, so the first next() call in convertRows can
            // reach row one.
            this.ds.setRow(IDataset.BOF);
            this.strategy.beginConvert();
            convertRows();
            this.strategy.endConvert();
        } finally {
            // Runs even when a step throws, so the caller's cursor position survives a failed
            // conversion.
            this.ds.setRow(row);
        }
    }

    private void convertRows() throws DatasetConversionException {
        List<DatasetColumn> columns = this.strategy.getColumns(this.ds);
        Map<DatasetColumn, Integer> map = createColumnMap(columns);

        while (this.ds.next()) {
            this.strategy.beginRow();
            for (DatasetColumn column : columns) {
                int columnIndex = map.get(column);
                String s = this.ds.toString(this.ds.get(columnIndex));
                this.strategy.convertValue(column, s);
            }
            this.strategy.endRow();
        }
    }

    private Map<DatasetColumn, Integer> createColumnMap(List<DatasetColumn> columns) {
        Map<DatasetColumn, Integer> map = new HashMap();
        for (DatasetColumn column : columns) {
            for (int j = 0; j < this.ds.getColumnCount(); j++) {
                DatasetColumn test = this.ds.getColumn(j);
                // Matches by identity, so the strategy must return the dataset's own column
                // objects; e.g. strategy columns [c2, c0] map to {c2→2, c0→0}.
                if (test == column) {
                    map.put(column, Integer.valueOf(j));
                }
            }
        }
        return map;
    }
}
