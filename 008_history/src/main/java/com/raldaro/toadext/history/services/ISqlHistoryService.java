/*
 * Contract for the SQL history store: items are added, pinned, given a status and removed by
 * filter, listeners hear of changes, and start begins processing.
 */
package com.raldaro.toadext.history.services;

import com.raldaro.toadext.history.ISqlHistoryListener;
import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.util.IFilter;

import java.util.List;

public interface ISqlHistoryService
{

    void addListener(ISqlHistoryListener historyListener);

    void removeListener(ISqlHistoryListener historyListener);

    void addItem(SqlHistoryItem item);

    List<SqlHistoryItem> getItems();

    void removeItems(IFilter<SqlHistoryItem> filter);

    void pinItem(SqlHistoryItem item, boolean pin);

    void start();

    void setItemStatus(SqlHistoryItem item, int status);
}
