package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.SqlSourceBuilder;

public class MCheckConstraint extends MConstraint {

	private String searchCondition;

	public MCheckConstraint(IMTable parent, String name) {
		super(parent, name, ConstraintType.CHECK);
	}

	@Override
	void initMember(IDataset dataset) {
		super.initMember(dataset);
		searchCondition = dataset.getString("SEARCH_CONDITION");
	}

	public String getSearchCondition() {
		return searchCondition;
	}

	@Override
	public SqlScript makeScript(SqlScript script) {
		final SqlSourceBuilder bld = new SqlSourceBuilder(script.isOptionSelected("uppercase"));
		bld.append("ALTER TABLE ");
		bld.appendName(getParent().getDisplayName(script.isOptionSelected("owner")));
		bld.append("\n  ADD ");
		if (!isGeneratedName()) {
			bld.append("CONSTRAINT ");
			bld.appendName(getDisplayName());
			bld.append("\n  ");
		}
		bld.append("CHECK (");
		bld.append(searchCondition);
		bld.append(")");
		appendStateClauses(bld);
		script.append(bld.toString());
		return script;
	}
}
