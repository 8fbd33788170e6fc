package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.ddl.DbmsMetadataScriptCreator;
import com.raldaro.toadext.ddl.IDdlScriptCreator;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.models.MNotNullConstraint;
import com.raldaro.toadext.models.MTable;
import com.raldaro.toadext.models.MTableIndex;
import com.raldaro.toadext.sql.SqlScript;

public class MOraTable extends MTable implements IReloadable {

	public MOraTable(IMSchema schema, String name) {
		super(schema, name);
	}

	public SqlScript makeScript(SqlScript script) {
		IDdlScriptCreator creator;
		if (script.isOptionSelected("metadata")) {
			creator = new DbmsMetadataScriptCreator(this);
		} else {
			creator = new CreateTableScriptCreator(this);
		}
		creator.appendToScript(script);

		if (script.isOptionSelected("comment")) {
			if (getComment().length() > 0) {
				script.append(modifyComment(this, getComment()));
			}
			for (MColumn column : getColumns()) {
				if (column.getComment().length() > 0) {
					script.append(MColumn.modifyComment(column, column.getComment()));
				}
			}
		}
		if (script.isOptionSelected("index")) {
			for (MTableIndex index : getIndexes()) {
				index.makeScript(script);
			}
		}
		if (script.isOptionSelected("constraints")) {
			for (MConstraint constraint : getConstraints()) {
				// generated NOT NULL constraints are part of the column list
				if (!(constraint instanceof MNotNullConstraint && constraint.isGeneratedName())) {
					constraint.makeScript(script);
				}
			}
		}
		return script;
	}
}
