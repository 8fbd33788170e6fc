/*
 * Treats the install folder as the data folder too, with user files kept in its User Files
 * subfolder.
 */
package com.raldaro.toadext.integration.toad;

public class ToadApplication095 extends ToadApplication {
	@Override
	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
		dataPath = this.applicationPath;
		userFilePath = dataPath + "User Files\\";
	}
}
