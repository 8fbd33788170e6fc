package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MCompileError;
import com.raldaro.toadext.models.MView;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.util.Collection;
import java.util.Collections;

public class MOraView extends MView implements IReloadable {

	private static final String SOURCE = "SELECT TEXT FROM SYS.ALL_VIEWS WHERE OWNER=? AND VIEW_NAME=?";

	private Collection<MCompileError> compileErrors;

	public MOraView(IMSchema schema, String name) {
		this(schema, name, ModelType.VIEW);
	}

	protected MOraView(IMSchema schema, String name, ModelType type) {
		super(schema, name, type);
	}

	/**
	 * @param errors
	 *            the compile errors or null to load them on demand
	 */
	public void setCompileErrors(Collection<MCompileError> errors) {
		this.compileErrors = errors;
	}

	@Override
	public Collection<MCompileError> getCompileErrors() {
		if (compileErrors == null) {
			compileErrors = MCompileError.load(this);
		}
		return compileErrors;
	}

	@Override
	public void setBlankErrorsCollection() {
		compileErrors = Collections.emptyList();
	}

	public String loadSource(boolean force) {
		return loadSource(SOURCE);
	}

	String loadSource(String sql) {
		Object[] params = { getSchema().getName(), getName() };
		IDataset dataset = SqlRunnable.fetch(getConnection().getSqlExecutor(), new SqlCommand(sql, params));
		return dataset.next() ? dataset.getString(0) : null;
	}

	public SqlScript makeScript(SqlScript script) {
		SqlSourceBuilder sb = new SqlSourceBuilder(script.isOptionSelected("uppercase"));
		if (script.isOptionSelected("create")) {
			sb.append(script.isOptionSelected("force") ? "create or replace force view " : "create or replace view ");
			sb.appendName(getDisplayName(script.isOptionSelected("owner")));
			if (script.isOptionSelected("columns")) {
				sb.append("\n(");
				sb.appendNameList(getColumns().getModels());
				sb.append(")");
			}
			sb.append(" as\n");
		}
		sb.appendName(getSource());
		script.append(sb.toString());
		return script;
	}
}
