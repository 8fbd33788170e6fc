/*
 * Lists installations recorded as numbered values under a current-user registry key. Each
 * install-path value is paired with the data-folder and version values that carry the same suffix.
 * Entries whose folder lacks the executable or that fail the validity check are dropped.
 */
package com.raldaro.toadext.integration.toad;

import com.raldaro.toadext.integration.ApplicationLoader;
import com.raldaro.toadext.integration.IApplication;
import com.raldaro.toadext.oracle.reg.WinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class AppLoaderToad097 extends ApplicationLoader {
	private static AppLoaderToad097 instance = null;

	private AppLoaderToad097() {
	}

	public static AppLoaderToad097 getDefault() {
		if (instance == null) {
            instance = new AppLoaderToad097();
    }
		return instance;
	}

	@Override
	public void loadApplications() {
		WinRegistry winRegistry = new WinRegistry();
		WinRegistryKey infKey = winRegistry.getKey(
				WinRegistry.RootKeys.HKEY_CURRENT_USER,
				"Software\\Quest Software\\Toad for Oracle\\Installations");
		applications = new ArrayList<IApplication>();
		if (infKey == null) {
			return;
		}
		Map<String,String> values = infKey.getValues();
		String prefix = "";
		for (String key : values.keySet()) {
			if (key.startsWith("Path")) {
				// Suffix shared by the matching AppData/Version entries
				prefix = key.substring(4);
				String path = infKey.getValue(key);
				if(!(new File(path+ "TOAD.exe").exists())){
	                continue;
            }
				ToadApplication097 app = new ToadApplication097();
				// This is set before the data path because the application object may take its
				// user-file folder from the install folder's settings file and then keep it.
				app.setApplicationPath(values.get(key));
				app.setDataPath(values.get("AppData" + prefix));
				app.setVersion(values.get("Version" + prefix));
				if (app.isValid()) {
                    applications.add(app);
            }
			}
		}
	}
}
