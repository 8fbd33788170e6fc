package com.dranevex.instrumentation;

public final class HostInfo {

	public final String name;
	public final String address;
	public final String locale;

	public HostInfo(String hostName, String hostAddress, String localeName) {
		this.name = hostName;
		this.address = hostAddress;
		this.locale = localeName;
	}
}
