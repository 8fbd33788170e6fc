package com.raldaro.toadext.models;

public interface IMTrigger extends ICompilableDBO {
	enum BaseObjectTypes {
		DATABASE, SCHEMA, TABLE, VIEW
	}

	BaseObjectTypes getBaseObjectType();

	boolean isEnabled();
}
