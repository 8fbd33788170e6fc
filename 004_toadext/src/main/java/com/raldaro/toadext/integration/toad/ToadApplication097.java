/*
 * Takes the user-file folder from a settings file in the install folder when that file names one,
 * and otherwise places it under the data folder.
 */
package com.raldaro.toadext.integration.toad;

import java.io.File;
import java.io.IOException;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

public class ToadApplication097 extends ToadApplication {
	@Override
	public void setDataPath(String dataPath) {
		super.setDataPath(dataPath);
		// This only fills an unset value, so a folder already read by setApplicationPath wins;
		// that depends on setApplicationPath being called first.
		if("".equals(userFilePath)){
			userFilePath = dataPath + "User Files\\";	
		}
	}

	@Override
	public void setApplicationPath(String applicationPath) {
		super.setApplicationPath(applicationPath);
		File settingLocations = new File(getApplicationPath()
				+ "SettingsLocations.ini");
		if (settingLocations.exists()) {
			Wini ini;
			try {
				ini = new Wini(settingLocations);
				String value = ini.get("Settings", "UserFileDir");
				if(value != null && !"".equals(value)){
					userFilePath = value;
				}
			} catch (InvalidFileFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
