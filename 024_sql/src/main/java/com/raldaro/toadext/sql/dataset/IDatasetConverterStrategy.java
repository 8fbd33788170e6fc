package com.raldaro.toadext.sql.dataset;

import java.util.List;

public abstract interface IDatasetConverterStrategy {
    public abstract List<DatasetColumn> getColumns(IDataset paramIDataset);

    public abstract void beginConvert();

    public abstract void beginRow();

    public abstract void convertValue(DatasetColumn paramDatasetColumn, String paramString) throws DatasetConversionException;

    public abstract void endRow();

    public abstract void endConvert();
}
