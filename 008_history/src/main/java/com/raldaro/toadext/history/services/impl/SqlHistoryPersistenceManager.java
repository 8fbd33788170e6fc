/*
 * Saves and loads the SQL history list as XML text stored under the key entries in a
 * DialogSettings file named sqlHistory.dat in the bundle's state location. restore and store reach
 * that file through getFile, and both log failures to the bundle's log instead of throwing.
 */
package com.raldaro.toadext.history.services.impl;

import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.util.IPersistenceManager;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.osgi.framework.Bundle;

class SqlHistoryPersistenceManager implements IPersistenceManager<ArrayList<SqlHistoryItem>>
{

    private final IDialogSettings settings = new DialogSettings("sqlHistory"); //$NON-NLS-1$
    private final XStream xStream = new XStream();
    private final Bundle bundle;

    public SqlHistoryPersistenceManager(Bundle bundle)
    {
        this.bundle = bundle;
        // Registers SqlHistoryItem as a type that XStream may rebuild when reading the saved list.
        xStream.allowTypes(new Class[] { SqlHistoryItem.class });
    }

    @SuppressWarnings("unchecked")
    public ArrayList<SqlHistoryItem> restore()
    {
        // An empty list is returned when the file is absent, the entries key is missing or loading
        // fails.
        File file = getFile();
        if (file.exists())
        {
            try
            {
                settings.load(new FileReader(file));

                String entries = settings.get("entries"); //$NON-NLS-1$
                if (entries != null)
                {
                    ArrayList<SqlHistoryItem> items = (ArrayList<SqlHistoryItem>) xStream.fromXML(entries);

                    // Items still executing when stored are restored as failed.
                    for (SqlHistoryItem item : items)
                    {
                        if (item.getStatus() == SqlHistoryItem.RUNNING)
                        {
                            item.setStatus(SqlHistoryItem.FAILED);
                        }
                    }

                    return items;
                }
            }
            catch (Exception e)
            {
                // Errors are logged and swallowed, so a file that cannot be read gives an empty
                // history instead of stopping the caller.
                Platform.getLog(bundle).log(new Status(IStatus.ERROR, bundle.getSymbolicName(), "Can't restore SQL history", e)); //$NON-NLS-1$
            }
        }
        return new ArrayList<SqlHistoryItem>(0);
    }

    public void store(ArrayList<SqlHistoryItem> items)
    {
        try
        {
            // The whole list is serialized on each call and replaces the previous entries value
            // before the file is written.
            settings.put("entries", xStream.toXML(items)); //$NON-NLS-1$
            settings.save(new FileWriter(getFile()));
        }
        catch (Exception e)
        {
            Platform.getLog(bundle).log(new Status(IStatus.ERROR, bundle.getSymbolicName(), "Can't store SQL history", e)); //$NON-NLS-1$
        }
    }

    private File getFile()
    {
        // Reading and writing both use this one path.
        return new File(Platform.getStateLocation(bundle).toFile(), "sqlHistory.dat"); //$NON-NLS-1$
    }
}
