/*
 * Lists installations from a per-user settings ini file whose sections each give an install path,
 * a data folder and a version. The file is read into memory, and its separators are swapped so
 * they survive ini parsing. They are swapped back before the values are stored on each
 * application.
 */
package com.raldaro.toadext.integration.toad;

import com.raldaro.toadext.integration.ApplicationLoader;
import com.raldaro.toadext.integration.IApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.util.SafeRunnable;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class AppLoaderToad100 extends ApplicationLoader {
	private static AppLoaderToad100 instance = null;

	private AppLoaderToad100() {
	}

	public static AppLoaderToad100 getDefault() {
		if (instance == null) {
            instance = new AppLoaderToad100();
    }
		return instance;
	}

	public List<IApplication> getApplications(final String iniFile) {
		applications = new ArrayList<IApplication>();
		// SafeRunnable handles any exception in the body instead of letting it propagate, so a
		// failed read returns whatever was collected up to that point.
		SafeRunnable.run(new SafeRunnable() {

			public void run() throws Exception {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						new FileInputStream(iniFile), "UTF8"));
				StringBuilder iniText = new StringBuilder();
				for (String line = ""; (line = in.readLine()) != null;) {
					iniText.append(line);
					iniText.append("\n");
				}
				// Backslashes are escape characters for the ini parser
				String fixedIniContent = iniText.toString().replaceAll("\\\\",
						"/");
				Wini ini = new Wini(new StringReader(fixedIniContent));
				for (String sectionName : ini.keySet()) {
					Profile.Section section = ini.get(sectionName);
					String installPath = section.get("Path");
					// A section without Path yields null, so the check looks for a file named with
					// a leading "null" and skips the section.
					if (new File(installPath + "TOAD.exe").exists()) {
						ToadApplication100 app = new ToadApplication100();
						app.setApplicationPath(installPath.replaceAll("/", "\\\\"));
						app.setDataPath(section.get("AppData").replaceAll(
								"/", "\\\\"));
						app.setVersion(section.get("Version").replaceAll("/", "\\\\"));
						if (app.isValid()) {
                            applications.add(app);
                    }
					}
				}
			}
		});
		return applications;
	}

	@Override
	public void loadApplications() {
		// If APPDATA is unset, the path starts with "null", the file is not found, and the list
		// becomes empty.
		String appData = System.getenv("APPDATA");
		String locationsIni = appData
				+ "\\Quest Software\\Toad for Oracle\\SettingsLocations.ini";
		File file = new File(locationsIni);
		if (file.exists()) {
            getApplications(locationsIni);
    } else {
            applications = Collections.emptyList();
    }
		
	}
}
