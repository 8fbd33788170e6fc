/*
 * Oracle cluster model whose makeScript writes DDL through DbmsMetadataScriptCreator when the
 * metadata option is set, or through CreateClusterScriptCreator otherwise. It then appends the
 * cluster index script when an index exists and the index option is selected.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.ddl.DbmsMetadataScriptCreator;
import com.raldaro.toadext.ddl.IDdlScriptCreator;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MCluster;
import com.raldaro.toadext.sql.SqlScript;

public class MOraCluster extends MCluster implements IReloadable {

	public MOraCluster(IMSchema schema, String name) {
		super(schema, name);
	}

	public SqlScript makeScript(SqlScript script) {
		IDdlScriptCreator creator;
		if (script.isOptionSelected("metadata")) {
			creator = new DbmsMetadataScriptCreator(this);
		} else {
			creator = new CreateClusterScriptCreator(this);
		}
		creator.appendToScript(script);

		if (getIndex() != null && script.isOptionSelected("index")) {
			getIndex().makeScript(script);
		}
		return script;
	}
}
