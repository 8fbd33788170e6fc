/*
 * Switches a table's columns between the order they had when the table was attached and the
 * alphabetical order of their header text. Column dragging is locked while the alphabetical order
 * is shown.
 */
package com.raldaro.toadext.editors.viewer;

import java.util.Arrays;

import org.eclipse.swt.widgets.Table;

public class TableColumnsSorter
{
    private Table table;

    private boolean alphabetical;
    private int[] originalOrder;

    public void setTable(Table table)
    {
        this.table = table;
        // The order is captured once here, so turning alphabetical order off restores this order,
        // not any later drag.
        originalOrder = table.getColumnOrder();
        sortColumns();
    }

    /**
     * setTable must be called first, since both branches of sortColumns use the table.
     */
    public void setAlphabeticalOrder(boolean alphabetical)
    {
        this.alphabetical = alphabetical;
        sortColumns();
    }

    private void sortColumns()
    {
        if (alphabetical)
        {
            String[] columnNames = new String[table.getColumnCount()];
            int[] columnOrder = new int[columnNames.length];

            for (int i = 0; i < table.getColumnCount(); i++)
                columnNames[i] = table.getColumn(i).getText();

            // Uses natural String order, so case counts and uppercase letters sort before
            // lowercase. Headers NAME, ID, AGE sort to AGE, ID, NAME and give the column order 2,
            // 1, 0.
            Arrays.sort(columnNames);

            for (int i = 0; i < columnNames.length; i++)
                columnOrder[i] = findColumnByName(columnNames[i]);

            table.setColumnOrder(columnOrder);
        }
        else
        {
            table.setColumnOrder(originalOrder);
        }

        for (int i = 0; i < table.getColumnCount(); i++)
            table.getColumn(i).setMoveable(!alphabetical);
    }

    /**
     * Returns the index of the first column whose header text equals the name.
     */
    private int findColumnByName(String name)
    {
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            if (table.getColumn(i).getText().equals(name))
                return i;
        }

        throw new IllegalArgumentException("name is not a column name");
    }
}
