/*
 * Kinds of database objects a model can be.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.util.Str;

public enum ModelType implements IModelType {
	PACKAGE,
	PACKAGE_BODY,
	PROCEDURE,
	FUNCTION,
	TYPE,
	TYPE_BODY,
	JAVA_SOURCE,
	SEQUENCE,
	SYNONYM,
	TABLE,
	VIEW,
	MATERIALIZED_VIEW,
	COLUMN,
	CLUSTER,
	DATABASE_LINK,
	TRIGGER,
	INDEX,
	GRANT,
	ROLE,
	SCHEMA,
	USER,
	UNDEFINED,
	PLSQL_BLOCK;
	
	public String getDisplayName() {
		return Str.initcap(this.getName(), false);
	}

	public String getName() {
		// Underscores become spaces, so PACKAGE_BODY gives "PACKAGE BODY", which getDisplayName
		// passes to Str.initcap.
		return this.name().replace('_', ' ');
	}
}
