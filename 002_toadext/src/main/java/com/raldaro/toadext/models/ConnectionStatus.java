package com.raldaro.toadext.models;

public enum ConnectionStatus {
	READY("Ready"),
	NO_DRIVER("No database driver found");

	private final String text;

	private ConnectionStatus(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
