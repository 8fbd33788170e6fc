/*
 * Contract for a database-specific adapter: it supplies its id, driver, executor, value parsing
 * and comparison, exception handling, and model collection creation and refreshing.
 */
package com.raldaro.toadext.sql.adapter;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;

import java.sql.Driver;

public interface IDatabaseAdapter {

    String getId();

    ISqlExecutor createSqlExecutor();

    ISqlValueComparator getSqlValueComparator();

    ISqlValueParser getSqlValueParser();

    Driver getDriver();

    IExceptionHandler getExceptionHandler();

    <T extends IModel> IModelCollection<T> createModelCollection(Class<T> modelClass, IModel parent);

    boolean refreshModel(IModel model);
}
