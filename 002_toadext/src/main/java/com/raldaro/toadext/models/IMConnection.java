package com.raldaro.toadext.models;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.util.OraUtil;

public interface IMConnection extends IModel {
	boolean isLoggedOn();

	void logon() throws SqlExecutionException;

	void logoff();

	boolean isAutoLogon();

	ISqlExecutor getSqlExecutor();

	ISqlExecutor getUserSqlExecutor();

	ISqlExecutor createSqlExecutor() throws SqlExecutionException;

	List<ISqlExecutor> getAllExecutors();

	IMSchema getCurrentSchema();

	void setCurrentSchema(IMSchema schema);

	IMSchema getDefaultSchema();

	IMSchema getSchema(String name);

	IModelCollection<IMSchema> getSchemas();

	IModelCollection<IMSchema> getVisibleSchemas();

	void setVisibleSchemaNames(String... names);

	String[] getVisibleSchemaNames();

	void addLoadedSchema(IMSchema schema);

	Set<IMSchema> getLoadedSchemas();

	String getDisplayName();

	UUID getUUID();

	Origin getOrigin();

	Properties getProperties();

	ConnectionStatus getStatus();

	IDatabaseAdapter getDatabaseAdapter();

	boolean hasSessionPriv(Privilege priv);

	IMUser getUser();

	IModelCollection<IMUser> getUsers();

	IModelCollection<MRole> getRoles();

	IModelCollection<MTablespace> getTablespaces();

	IModelCollection<MSynonym> getPublicSynonyms();

	IModelCollection<IMDatabaseLink> getPublicDatabaseLinks();

	INamedModel findModel(OraUtil.OraName name, boolean resolveSynonym);

	INamedModel findModel(OraUtil.OraName name, boolean resolveSynonym, Class<? extends INamedModel> expectedClass);

	void asyncResolveCollection(IModelCollection<?> collection);

	void asyncResolveCollections(IModel modelContainingCollections);
}
