/*
 * Always places user files in the User Files subfolder of the data folder.
 */
package com.raldaro.toadext.integration.toad;

public class ToadApplication100 extends ToadApplication {
	@Override
	public void setDataPath(String dataPath) {
		super.setDataPath(dataPath);
		userFilePath = dataPath + "User Files\\";
	}
}
