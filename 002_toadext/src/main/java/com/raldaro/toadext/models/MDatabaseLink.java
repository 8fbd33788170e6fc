package com.raldaro.toadext.models;

public abstract class MDatabaseLink extends AbstractStoredDBO implements IMDatabaseLink {

	private String host;
	private String userName;
	private String password;
	private String ownerName;

	protected MDatabaseLink(IMSchema schema, String name) {
		super(schema, name, ModelType.DATABASE_LINK);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPublic() {
		return "PUBLIC".equals(getOwnerName());
	}

	@Override
	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
}
