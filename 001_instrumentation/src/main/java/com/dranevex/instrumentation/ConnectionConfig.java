package com.dranevex.instrumentation;

public final class ConnectionConfig {

	public final Uuid config;
	public final String endpoint;
	public final boolean useSsl;

	public ConnectionConfig(Uuid sessionConfig, String serviceEndpoint, boolean secure) {
		this.config = sessionConfig;
		this.endpoint = serviceEndpoint;
		this.useSsl = secure;
	}
}
