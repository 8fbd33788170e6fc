package com.dranevex.instrumentation;

public final class NetworkInterfaceInfo {

	public final String name;
	public final String address;
	public final byte[] hardwareAddress;

	public NetworkInterfaceInfo(String interfaceName, String hostAddress, byte[] macAddress) {
		this.name = interfaceName;
		this.address = hostAddress;
		this.hardwareAddress = macAddress;
	}
}
