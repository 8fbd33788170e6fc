/*
 * Oracle database link model that can belong to a schema or directly to a connection. It builds
 * its CREATE DATABASE LINK script from the name, user, password and host, and drops itself with a
 * DROP statement, firing a dropped event on success.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MDatabaseLink;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.text.MessageFormat;

public class MOraDatabaseLink extends MDatabaseLink implements IReloadable {

	/**
	 * Index 0 is used for public links and index 1 for private ones; {0} takes the display name.
	 */
	private static final String[] CMD_DROP = {
			"DROP PUBLIC DATABASE LINK {0}", "DROP DATABASE LINK {0}" };

	private final IMConnection cn;

	public MOraDatabaseLink(IMSchema schema, String name) {
		super(schema, name);
		this.cn = schema.getConnection();
	}

	public MOraDatabaseLink(IMConnection cn, String name) {
		// There is no schema here, so the connection is kept in its own field for getConnection.
		super(null, name);
		this.cn = cn;
	}

	public IMConnection getConnection() {
		return cn;
	}

	public SqlScript makeScript(SqlScript script) {
		SqlSourceBuilder sb = new SqlSourceBuilder(script
				.isOptionSelected("uppercase"));

		sb.append(isPublic() ? "create public " : "create ");
		sb.append("database link ");
		sb.append(getName());
		if (getUserName() != null) {
			sb.append("\n    connect to \"");
			sb.appendName(getUserName());
			sb.append("\"");
			sb.append("\n    identified by ");
			// Without a stored password, the placeholder <pwd> is written instead.
			sb.appendName(getPassword() == null ? "<pwd>" : "\""
					+ getPassword() + "\"");
		}
		if (getHost() != null) {
			sb.append("\n    using '");
			sb.appendName(getHost());
			sb.append("'");
		}
		script.append(sb.toString());
		return script;
	}

	public boolean drop() {
		SqlScript script = new SqlScript();
		Object[] args = { getDisplayName() };
		script.append(MessageFormat.format(isPublic() ? CMD_DROP[0]
				: CMD_DROP[1], args));
		boolean success = runScript(null, script);
		if (success) {
			fireDroppedEvent();
		}
		return success;
	}
}
