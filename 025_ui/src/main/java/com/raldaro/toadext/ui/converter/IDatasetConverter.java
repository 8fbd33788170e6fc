/*
 * Contract for exporters taking a dataset plus chosen row and column indices.
 */
package com.raldaro.toadext.ui.converter;

import com.raldaro.toadext.sql.dataset.IDataset;

public interface IDatasetConverter {
	public void convert(IDataset set, int[] selectedRows, int[] selectedColumns);
}
