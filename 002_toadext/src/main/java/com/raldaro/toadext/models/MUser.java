/*
 * Builds user models for a connection. load picks DBA_USERS when the session can see privileges on
 * it and ALL_USERS otherwise, creates one MUser per row and puts it into the connection's user
 * collection. Each user owns a synonym collection made by the connection's database adapter, and
 * it finds its schema by its own name.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.util.Date;

public class MUser extends AbstractDBO implements IMUser {
	private Date created;
	private String defaultTablespace;
	private String temporaryTablespace;
	
	private final IModelCollection<MSynonym> synonyms;
	
	/**
	 * Counts the ALL_TAB_PRIVS rows granting access on DBA_USERS that are owned by the current
	 * user or SYS; a count above zero switches load to the DBA query.
	 */
	private static final String DBA_PRIV = "" +
		"SELECT COUNT(*) COUNT\n" +
		"  FROM ALL_TAB_PRIVS\n" +
		" WHERE TABLE_NAME='DBA_USERS' AND (TABLE_SCHEMA=USER OR TABLE_SCHEMA='SYS')";
	
	private static final String DBA_USERS = 
		"SELECT * FROM DBA_USERS";
	private static final String ALL_USERS =
		"SELECT * FROM ALL_USERS";
	
	static void load(IMConnection connection) {
		final IModelCollection collection = connection.getUsers();
		
		final ISqlExecutor sqlRunner = connection.getSqlExecutor();
		
		final IDataset checkPrivilegeResult = SqlRunnable.fetch(sqlRunner, new SqlCommand(DBA_PRIV));
		// An empty result counts as no privilege, so the code falls back to ALL_USERS.
		final boolean hasDbaPrivilege = 
			checkPrivilegeResult.next()
			&& checkPrivilegeResult.getInt("COUNT") > 0;
		
		final IDataset result = SqlRunnable.fetch(sqlRunner, new SqlCommand(hasDbaPrivilege ? DBA_USERS : ALL_USERS));
		while (result.next()) {
			final MUser user = new MUser(connection, result.getString("USERNAME"));
			user.setCreated(result.getDate("CREATED"));
			
			// tablespace columns exist only in DBA_USERS
			if (hasDbaPrivilege) {
				user.setDefaultTablespace(result.getString("DEFAULT_TABLESPACE"));
				user.setTemporaryTablespace(result.getString("TEMPORARY_TABLESPACE"));
			}
			
			// put replaces any user already stored under the same name.
			collection.put(user);
		}
	}
	
	MUser(IMConnection connection, String name) {
		super(connection, name, ModelType.USER);
		this.synonyms = connection.getDatabaseAdapter().createModelCollection(MSynonym.class, this);
	}

	public String getTemporaryTablespace() {
		return temporaryTablespace;
	}

	void setTemporaryTablespace(String temporaryTablespace) {
		this.temporaryTablespace = temporaryTablespace;
	}

	public String getDefaultTablespace() {
		return defaultTablespace;
	}

	void setDefaultTablespace(String defaultTablespace) {
		this.defaultTablespace = defaultTablespace;
	}

	public Date getCreated() {
		return created;
	}

	void setCreated(Date created) {
		this.created = created;
	}

	public IModelCollection<MSynonym> getSynonyms() {
		return this.synonyms;
	}

	/**
	 * The schema is looked up by the user's name, so this relies on schema and user names
	 * matching.
	 */
	public IMSchema getSchema() {
		return getConnection().getSchema(getName());
	}
}
