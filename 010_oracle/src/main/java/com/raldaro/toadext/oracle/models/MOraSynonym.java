package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.SqlSourceBuilder;

public class MOraSynonym extends MSynonym {

	public MOraSynonym(IMConnection cn, AbstractDBO dbo, String name) {
		super(cn, dbo, name);
	}

	public SqlScript makeScript(SqlScript script) {
		SqlSourceBuilder sb = new SqlSourceBuilder(script.isOptionSelected("uppercase"));
		sb.append(isPublic() ? "create public synonym " : "create synonym ");
		if (!isPublic() && script.isOptionSelected("owner")) {
			sb.appendName(OraUtil.makeDisplayName(getOwnerName()) + ".");
		}
		sb.appendName(OraUtil.makeDisplayName(getName()));
		sb.append(" for ");
		if (getObjectOwner() != null) {
			sb.appendName(OraUtil.makeDisplayName(getObjectOwner()) + ".");
		}
		sb.appendName(OraUtil.makeDisplayName(getObjectName()));
		if (getDatabaseLink() != null) {
			sb.appendName("@" + getDatabaseLink().getName());
		}
		script.append(sb.toString());
		return script;
	}
}
