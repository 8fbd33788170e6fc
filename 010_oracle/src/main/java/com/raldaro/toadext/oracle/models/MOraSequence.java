package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MSequence;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.math.BigInteger;

public class MOraSequence extends MSequence implements IReloadable {

	private static final BigInteger NOMAXVALUE = BigInteger.TEN.pow(27).subtract(BigInteger.ONE);

	public MOraSequence(IMSchema schema, String name) {
		super(schema, name);
	}

	@Override
	protected BigInteger getDefaultMinValue() {
		return BigInteger.ONE;
	}

	@Override
	protected BigInteger getDefaultMaxValue() {
		return NOMAXVALUE;
	}

	public SqlScript makeScript(SqlScript script) {
		SqlSourceBuilder sb = new SqlSourceBuilder(script.isOptionSelected("uppercase"));
		sb.append("create sequence ");
		sb.appendName(getDisplayName(script.isOptionSelected("owner")));
		if (getCurrentValue() != null) {
			sb.append("\n    start with " + getCurrentValue());
		}
		sb.append("\n    increment by " + getIncrementBy());
		sb.append("\n    minvalue " + getMinValue());
		sb.append("\n    maxvalue " + getMaxValue());
		sb.append(isCycle() ? "\n    cycle" : "\n    nocycle");
		sb.append(isOrder() ? "\n    order" : "\n    noorder");
		sb.append(getCacheSize() > 0 ? "\n    cache " + getCacheSize() : "\n    nocache");
		script.append(sb.toString());
		return script;
	}
}
