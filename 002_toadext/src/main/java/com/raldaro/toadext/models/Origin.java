/*
 * Origin constants whose toString returns the text given to each.
 */
package com.raldaro.toadext.models;

public enum Origin {
	DEFAULT(""),
	TOAD("toad");
	
	private String text;

	private Origin(String text) {
		this.text = text;
	}
	
	@Override
	public String toString() {
		return text;
	}
}
