/*
 * Reports at most one older installation, found through a machine-wide registry value naming its
 * install folder. The folder is reported only if neither newer loader already reports it, and the
 * version is always recorded as 9.0.
 */
package com.raldaro.toadext.integration.toad;

import com.raldaro.toadext.integration.ApplicationLoader;
import com.raldaro.toadext.integration.IApplication;
import com.raldaro.toadext.oracle.reg.WinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class AppLoaderToad095 extends ApplicationLoader {
	private static AppLoaderToad095 instance;

	private AppLoaderToad095() {

	}

	public static AppLoaderToad095 getDefault() {
		if (instance == null) {
			instance = new AppLoaderToad095();
		}
		return instance;
	}

	@Override
	public void loadApplications() {
		WinRegistry winRegistry = new WinRegistry();
		WinRegistryKey infKey = winRegistry
				.getKey(
						WinRegistry.RootKeys.HKEY_LOCAL_MACHINE,
						"Software\\Quest Software\\TOAD");
		readApplications(infKey);
	}

	protected void loadApplications(String key) {
		WinRegistryKey infKey = new WinRegistryKey(key);
		readApplications(infKey);
	}

	private void readApplications(WinRegistryKey infKey) {
		// The list is reset before any check, so a missing key, a missing executable or a
		// duplicate folder leaves it empty rather than stale.
		applications = new ArrayList<IApplication>();
		if (infKey == null) {
			return;
		}
		Map<String,String> values = infKey.getValues();
		if (values.containsKey("SERVER")) {
			String path = infKey.getValue("SERVER");          
			// The file name is appended directly, so the registry value must end with a separator,
			// for example a folder path ending in a backslash.
			if(!(new File(path+ "TOAD.exe").exists())){
                return;
        }
			AppLoaderToad097 toad097Loader = AppLoaderToad097.getDefault();
			AppLoaderToad100 toad100Loader = AppLoaderToad100.getDefault();
			// These calls reload the two shared singletons' lists as a side effect, so the path
			// comparison below runs against fresh results.
			toad097Loader.loadApplications();
			toad100Loader.loadApplications();
			// Skip installations already reported by the newer loaders
	        if(toad097Loader.getByAppPath(path) != null || toad100Loader.getByAppPath(path)!= null){
                return;
        }
			ToadApplication095 app095 = new ToadApplication095();
			app095.setApplicationPath(path);
			app095.setVersion("9.0");
			if (app095.isValid()) {
                applications.add(app095);
        }
		}
	}
}
