/*
 * Tracks one row of a table dataset under edit and writes the change back to the database table by
 * ROWID. edit takes a savepoint, locks and refetches the row, and starts a fresh set of per-column
 * markers. modify records each cell's first old value and puts the new value into the dataset.
 * update or insert then builds a statement from only the marked columns and refetches the saved
 * row. cancel restores old values and rolls back to the savepoint, while commit and rollback end
 * the whole transaction.
 */
package com.raldaro.toadext.editors.viewer;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.ISqlRunnable;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.adapter.IClobCreator;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class TableDataModifier
{
    /**
     * These commands are shared by every instance; the rollback goes back to the savepoint that
     * edit sets under the same name.
     */
    private static final SqlCommand CMD_SAVEPOINT = new SqlCommand("SAVEPOINT TOADEXT");
    private static final SqlCommand CMD_ROLLBACK = new SqlCommand("ROLLBACK TO SAVEPOINT TOADEXT");

    /**
     * Sentinel passed as the row id for a row not yet in the database; it is compared by identity.
     */
    static final Object NEW_RECORD = new Object();

    private IMTable table;
    private IDataset ds;

    private Object rowid;
    /**
     * Holds one slot per dataset column; a non-null slot marks the column as changed and keeps its
     * value from before the edit.
     */
    private Value[] values;

    private ISqlExecutor executor;

    public Object getUniqueID()
    {
        return rowid;
    }

    public boolean isModified()
    {
        // With no row under edit the row counts as unmodified, even if values still holds markers.
        if (rowid == null)
            return false;

        for (Value value : values)
            if (value != null)
                return true;

        return false;
    }

    public void modify(int column, Object value)
    {
        // Only the first change to a column saves the old value, so cancel restores the value from
        // before the edit, not an intermediate one.
        if (values[column] == null)
            values[column] = new Value(ds.get(row, column));

        ds.put(row, column, value);
    }

    public boolean update()
    {
        // An edit with no changed column is treated as cancelled and the savepoint rollback runs.
        if (!isModified())
        {
            cancel();

            return true;
        }

        if (rowid == NEW_RECORD)
            return insert();

        List<Object> params = new ArrayList<Object>();

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(table.getDisplayName(true));
        sb.append(" SET ");
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                sb.append(OraUtil.makeDisplayName(ds.getColumn(i).name));
                // XMLTYPE columns are bound as text and converted by XMLType(?) in the SQL.
                if (table.getColumn(i).getDataType().getType().equals("XMLTYPE"))
                    sb.append(" = XMLType(?),");
                else
                    sb.append(" = ?,");

                params.add(prepareValue(i, ds.get(row, i)));
            }
        }
        // Replaces the trailing comma; isModified guarantees at least one column was added. With
        // columns A and C changed this gives "UPDATE T SET A = ?,C = ?  WHERE ROWID = ?" with
        // parameters [a, c, rowid].
        sb.setCharAt(sb.length() - 1, ' ');
        sb.append(" WHERE ROWID = ?");
        params.add(rowid);

        SqlCommand cmd = new SqlCommand(sb, params.toArray())
        {
            private final List<Clob> temporaryClobs = new ArrayList<Clob>();

            @Override
            protected void bindParameters(PreparedStatement prepareStatement) throws SQLException
            {
                Object[] parameters = getParameters();

                int j = 0;
                for (int i = 0; i < values.length; i++)
                {
                    if (values[i] != null)
                    {
                        // For CLOB columns the string is wrapped in a temporary CLOB when the
                        // executor can create one; each one is kept so close can free it.
                        if (ds.getColumn(i).dataType == Types.CLOB && executor instanceof IClobCreator)
                        {
                            Clob temporaryClob = ((IClobCreator) executor).createTemporaryClob((String) parameters[j]);
                            prepareStatement.setObject(j + 1, temporaryClob);
                            temporaryClobs.add(temporaryClob);
                        }
                        else
                        {
                            prepareStatement.setObject(j + 1, parameters[j]);
                        }

                        j++;
                    }
                }

                prepareStatement.setObject(j + 1, parameters[j]);
            }

            @Override
            public void close()
            {
                if (executor instanceof IClobCreator)
                {
                    for (Clob clob : temporaryClobs)
                    {
                        try
                        {
                            ((IClobCreator) executor).freeTemporaryClob(clob);
                        }
                        catch (SQLException e)
                        {
                        }
                    }
                }

                super.close();
            }
        };
        boolean result = SqlRunnable.run(executor, cmd);
        // Closing frees the temporary CLOBs whether or not the update succeeded.
        cmd.close();

        if (result)
        {
            // Refetches without locking to show what the database stored, then ends the edit.
            refetchByID(row, rowid, false);
            rowid = null;
        }

        return result;
    }

    private Object prepareValue(int column, Object value)
    {
        if (value instanceof String)
        {
            final boolean trimLeadingSpaces = ToadextPreferences.instance.isTrimLeadingSpaces();
            final boolean trimTrailingSpaces = ToadextPreferences.instance.isTrimTrailingSpaces();

            // Only strings are adjusted and other types pass through. Trimming removes space
            // characters only, not tabs, and only for character and CLOB columns.
            switch (ds.getColumn(column).dataType)
            {
            case Types.VARBINARY:
                value = Str.translate((String) value, " ", "");
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                if (trimLeadingSpaces)
                    value = ((String) value).replaceFirst("^ *", "");
                if (trimTrailingSpaces)
                    value = ((String) value).replaceFirst(" *$", "");
                break;
            }
        }

        return value;
    }

    public void cancel()
    {
        if (rowid == null)
            return;

        for (int i = 0; i < values.length; i++)
            if (values[i] != null)
                ds.put(row, i, values[i].oldValue);

        // Fresh markers, so a later modify saves new old values.
        values = new Value[ds.getColumnCount()];
        rowid = null;

        // Undoes database work done since the savepoint that edit set.
        SqlRunnable.run(executor, CMD_ROLLBACK);
    }

    public boolean delete(int row, Object rowid)
    {
        String tableName = table.getDisplayName(true);
        String sql = new StringBuilder().append("DELETE FROM ").append(tableName).append(" WHERE ROWID = ?").toString();
        boolean ok = true;
        // A row that was never inserted is only removed from the dataset.
        if (rowid != NEW_RECORD)
        {
            // Locks the row with FOR UPDATE NOWAIT first, and gives up if it cannot be read back
            // as exactly one row.
            if (!refetchByID(row, rowid, true))
                return false;

            ok = SqlRunnable.run(executor, new SqlCommand(sql, new Object[] { rowid }));
        }

        if (ok)
        {
            ds.remove(row);
            this.rowid = null;
        }

        return ok;
    }

    public boolean insert()
    {
        if (!isModified())
        {
            cancel();

            return true;
        }

        List<Object> params = new ArrayList<Object>();

        String tableName = table.getDisplayName(true);
        // The insert is wrapped in an anonymous PL/SQL block so that RETURNING ROWID INTO can hand
        // the new ROWID back through an out parameter.
        String sqlFields = new StringBuilder().append("BEGIN INSERT INTO ").append(tableName).append(" (").toString();

        StringBuilder sqlFieldValue = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                sqlFields += OraUtil.makeDisplayName(ds.getColumn(i).name) + ",";
                params.add(prepareValue(i, ds.get(row, i)));

                if (table.getColumn(i).getDataType().getType().equals("XMLTYPE"))
                    sqlFieldValue.append("XMLType(?),");
                else
                    sqlFieldValue.append("?,");
            }
        }
        // With columns A and C set this gives "BEGIN INSERT INTO T (A,C) VALUES (?,?) RETURNING
        // ROWID INTO ?; END;", where the out parameter is number params.size() + 1, here 3.
        String sql = sqlFields = Str.rtrim(sqlFields, ',') + ") VALUES (" + Str.rtrim(sqlFieldValue.toString(), ',') + ") RETURNING ROWID INTO ?; END;";

        final SqlCommand cmd = new SqlCommand(sql, params.toArray());
        // The out parameter can be registered only once the callable statement exists, hence the
        // listener; a registration error is ignored.
        cmd.addSqlExecutionListener(new SqlExecutionAdapter()
        {
            @Override
            protected void afterCreateStatement(SqlExecutionEvent event)
            {
                CallableStatement statement = (CallableStatement) event.getSqlCommand().getStatement();
                try
                {
                    statement.registerOutParameter(params.size() + 1, Types.ROWID);
                }
                catch (SQLException e)
                {
                }
            }
        });

        // cmd stays open after execution so its out parameter can be read. The finally block
        // closes it on every path, including the early return.
        boolean ok = executor.run(new ISqlRunnable()
        {
            @Override
            public void run(ISqlExecutor executor) throws Exception
            {
                executor.execute(cmd);
            }
        });
        try
        {
            if (ok)
            {
                CallableStatement statement = (CallableStatement) cmd.getStatement();
                Object rowid = null;
                try
                {
                    rowid = statement.getObject(params.size() + 1);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();

                    return false;
                }

                // Reads the inserted row back by its new ROWID without locking, then ends the
                // edit.
                refetchByID(row, rowid, false);
                this.rowid = null;
            }
            return ok;
        }
        finally
        {
            cmd.close();
        }
    }

    /**
     * Dataset row of the current edit; edit sets it, and modify, update, insert and cancel use it.
     */
    private int row;

    public boolean edit(int row, Object rowid)
    {
        // Editing the row already under edit again keeps the existing savepoint and markers; rowid
        // must not be null.
        if (rowid.equals(this.rowid))
            return true;

        // The savepoint is taken before the refetch, and it is taken even when the refetch then
        // fails.
        SqlRunnable.run(executor, CMD_SAVEPOINT);

        // A new record has nothing to lock or refetch.
        if (rowid != NEW_RECORD && !refetchByID(row, rowid, true))
            return false;

        values = new Value[ds.getColumnCount()];
        this.rowid = rowid;
        this.row = row;

        return true;
    }

    private boolean refetchByID(int row, Object rowid, boolean forUpdate)
    {
        // The select list is every table column in order, then T.ROWID, and refetch copies result
        // column i into dataset column i, so the dataset must have this layout. XMLTYPE columns
        // come back as CLOB text through getClobVal, and columns that are not editable are
        // replaced by a literal '{type}' string.
        StringBuilder columns = new StringBuilder("SELECT ");
        for (MColumn column : table.getColumns())
        {
            if (column.getDataType().getType().equals("XMLTYPE"))
            {
                columns.append("T.");
                columns.append(column.getDisplayName());
                columns.append(".getClobVal() AS ");
            }
            else if (!column.isEditable())
            {
                columns.append("'{");
                columns.append(column.getDataType());
                columns.append("}' AS ");
            }
            else
                columns.append("T.");

            columns.append(column.getDisplayName());
            columns.append(",");
        }
        columns.append("T.ROWID");

        columns.append(" FROM ");
        columns.append(table.getDisplayName(true));
        columns.append(" T WHERE T.ROWID = ?");

        // NOWAIT makes the lock request fail at once instead of waiting for another session.
        if (forUpdate)
            columns.append(" FOR UPDATE NOWAIT");

        return refetch(row, new SqlCommand(columns, new Object[] { rowid }));
    }

    private boolean refetch(int row, SqlCommand cmd)
    {
        IDataset rs = SqlRunnable.fetch(executor, cmd);
        // Zero rows and more than one row both count as a failure and show a warning.
        if (rs.getRowCount() != 1)
        {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", "Refresh failed. Record not found.");

            return false;
        }

        rs.next();
        for (int i = 0; i < rs.getColumnCount(); i++)
            ds.put(row, i, rs.get(i));

        return true;
    }

    public void initialize(IMTable table, IDataset ds)
    {
        this.ds = ds;
        this.table = table;
        this.rowid = null;
        // All statements here, including COMMIT and ROLLBACK, go through this one executor.
        this.executor = table.getConnection().getUserSqlExecutor();
    }

    public void commit()
    {
        // Commits everything done through the executor, not just this row, and ends any edit.
        SqlRunnable.run(executor, new SqlCommand("COMMIT"));

        this.rowid = null;
    }

    public void rollback()
    {
        // Rolls back the whole transaction; the dataset cells are not restored here.
        SqlRunnable.run(executor, new SqlCommand("ROLLBACK"));

        this.rowid = null;
    }

    /**
     * Old cell value for one changed column; the object's presence, not its content, marks the
     * change.
     */
    private static class Value
    {
        Object oldValue;

        Value(Object oldValue)
        {
            this.oldValue = oldValue;
        }
    }
}
