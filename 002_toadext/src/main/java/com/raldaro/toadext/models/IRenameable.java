package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlScript;

public interface IRenameable {
	SqlScript getRenameScript(String newName);

	IMConnection getConnection();

	void setName(String name);

	boolean refresh();
}
