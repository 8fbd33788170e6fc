package com.raldaro.toadext.models;

import java.util.Date;

import com.raldaro.toadext.core.parser.ITypeProvider;
import com.raldaro.toadext.sql.SqlScript;

public interface IStoredDBO extends INamedModel, ITypeProvider {
	IMConnection getConnection();

	IMSchema getSchema();

	String getOwnerName();

	IModelType getType();

	String getDisplayName(boolean owner);

	SqlScript makeScript();

	Date getCreationDate();

	void setCreationDate(Date creationDate);

	Date getModificationDate();

	void setModificationDate(Date modificationDate);

	boolean exist();

	boolean refresh();

	boolean drop();
}
