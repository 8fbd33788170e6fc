/*
 * Builds the single-row table of sequence attributes for an info tab. The table has seven columns:
 * increment, last value, min, max, cache size, cycle and order. The two boolean flags are shown as
 * "Y" or "N".
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.sql.dataset.LocalDataset;

import java.sql.Types;

import org.eclipse.swt.widgets.Composite;

/**
 * Viewer to display details of sequence.
 */
public class SequenceDetailViewer extends AbstractStatsViewer<IMSequence>
{
	public SequenceDetailViewer(final Composite parent)
	{
		super(parent);
	}
	@Override
	public String getTitle()
	{
		return "Info";
	}
	@Override
	protected IDataset createDataset(final IMSequence sequence)
	{
		final IDataset dataset = new LocalDataset();
		dataset.addColumn("INCREMENT_BY", Types.INTEGER, 22, 0, true);
		dataset.addColumn("LAST_VALUE", Types.INTEGER, 22, 0, true);
		dataset.addColumn("MIN_VAlue", Types.INTEGER, 22, 0, true);
		dataset.addColumn("MAX_VALUE", Types.INTEGER, 22, 0, true);
		dataset.addColumn("CACHE_SIZE", Types.INTEGER, 22, 0, true);
		dataset.addColumn("CYCLE", Types.VARCHAR, 10, 0, true);
		dataset.addColumn("ORDER", Types.VARCHAR, 10, 0, true);
		// Row values follow the column order above; LAST_VALUE is filled from getCurrentValue.
		dataset.append(new Object[]{
			sequence.getIncrementBy(), 
			sequence.getCurrentValue(), 
			sequence.getMinValue(),
			sequence.getMaxValue(),
			sequence.getCacheSize(),
			sequence.isCycle() ? "Y" : "N", 
			sequence.isOrder() ? "Y" : "N"});
		return dataset;
	}
}
