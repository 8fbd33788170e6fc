/*
 * Builds a one-row in-memory dataset for a database link's "Info" tab, with owner, host, user
 * name, password and creation date columns.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.sql.dataset.LocalDataset;

import java.sql.Types;
import java.text.DateFormat;

import org.eclipse.swt.widgets.Composite;

public class DatabaseLinkDetailViewer extends AbstractStatsViewer<IMDatabaseLink> {

  public DatabaseLinkDetailViewer(Composite parent) {
    super(parent);
  }
  
  @Override
  public String getTitle() {
    return "Info";
  }

  @Override
  protected IDataset createDataset(IMDatabaseLink model) {
    // The date is formatted with the default locale's date-time style, so every one of the five
    // columns holds text and is declared VARCHAR.
    final DateFormat df = DateFormat.getDateTimeInstance();
    final IDataset data = new LocalDataset();
    
    data.addColumn("OWNER", Types.VARCHAR, 255, 0, true);
    data.addColumn("HOST", Types.VARCHAR, 255, 0, true);
    data.addColumn("USER", Types.VARCHAR, 255, 0, true);
    data.addColumn("PASSWORD", Types.VARCHAR, 255, 0, true);
    data.addColumn("DATE_CREATED", Types.VARCHAR, 255, 0, true);
    
    data.append(new Object[] { model.getOwnerName(), model.getHost(), model.getUserName(), model.getPassword(), df.format(model.getCreationDate()) });
    
    return data;
  }
}
