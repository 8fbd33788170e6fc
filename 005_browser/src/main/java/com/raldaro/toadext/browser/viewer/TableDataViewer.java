/*
 * Table data grid that, for table inputs, attaches a ConstraintAutoFilter and stores column widths
 * in plugin settings. setInput detaches any filter from the previous input before the base class
 * loads the new one, then attaches a fresh filter only when the input is an IMTable. saveState and
 * restoreState share a settings key built from the connection's UUID and the object name, so each
 * object on each connection keeps its own widths.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.ToadextBrowserPlugin;
import com.raldaro.toadext.editors.viewer.AbstractResultsetViewer;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.util.IThreadListener;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class TableDataViewer extends AbstractResultsetViewer
{
	private ConstraintAutoFilter constraintAutoFilter;

	protected TableDataViewer(Composite parent, IThreadListener threadListener)
	{
		super(parent, threadListener);
	}

	@Override
	public void setInput(Object dbo)
	{
		if (constraintAutoFilter != null)
		{
			// The previous filter is unhooked and dropped even when the new input is not a table,
			// so no filter outlives its input.
			constraintAutoFilter.unhookControl();
			constraintAutoFilter = null;
		}

		super.setInput(dbo);

		if (dbo instanceof IMTable)
		{
			constraintAutoFilter = new ConstraintAutoFilter(this);
		}
	}

	/**
	 * Save column widths in settings
	 */
	protected void saveState()
	{
		Table table = getControl();
		IQueryable model = (IQueryable) getInput();
		// Returns before building the string, since substring(1) on an empty builder would throw.
		if (table.getColumnCount() == 0) return;

		// Key is "<connection UUID>#<object name>", e.g. "...#EMP".
		String key = model.getConnection().getUUID().toString() + "#" + model.getName();

		IDialogSettings settings = ToadextBrowserPlugin.getSettings(getClass(), key);
		StringBuilder s = new StringBuilder();
		for (TableColumn col : table.getColumns())
		{
			Integer width = (Integer) col.getData("width");
			// A column without a stored "width" gives an empty entry. Widths 120, none and 80
			// build ",120,,80", and substring(1) below drops the leading comma to store "120,,80".
			s.append(',').append(width == null ? "" : width.toString());
		}
		settings.put("col.widths", s.substring(1));
		s.setLength(0);
	}

	/**
	 * Restore column widths from settings
	 */
	protected boolean restoreState()
	{
		Table table = getControl();
		IQueryable model = (IQueryable) getInput();

		String key = model.getConnection().getUUID().toString() + "#" + model.getName();
		IDialogSettings settings = ToadextBrowserPlugin.getSettings(getClass(), key);
		String cols = settings.get("col.widths");
		// Returning false tells the caller that nothing was stored for this object.
		if (cols == null)
		{
			return false;
		}

		String p[] = cols.split(",");
		TableColumn[] columns = table.getColumns();
		// Entries are matched to columns by position starting at index 1, so the first column's
		// width is not applied. The bound on p.length also covers split dropping trailing empty
		// entries, e.g. "120,," splits to just ["120"].
		for (int i = 1; i < columns.length && i < p.length; i++)
		{
			TableColumn c = columns[i];
			if (Str.isEmpty(p[i]))
			{
				// no stored width, keep the default
			}
			else
			{
				c.setData("width", Integer.valueOf(p[i]));
			}
		}
		return true;
	}
}
