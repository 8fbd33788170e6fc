package com.raldaro.toadext.models;

public interface IMDatabaseLink extends IStoredDBO {
	String getHost();

	String getUserName();

	String getPassword();

	boolean isPublic();
}
