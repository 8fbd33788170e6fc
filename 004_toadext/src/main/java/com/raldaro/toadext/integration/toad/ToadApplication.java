/*
 * Base for discovered installations that also supply saved database connections. Connections are
 * parsed lazily from an ini file in the user-file folder the first time they are requested. Each
 * section is read through a case-insensitive view with defaults for missing or malformed values,
 * and only sections that pass the connection validity check are kept.
 */
package com.raldaro.toadext.integration.toad;

import com.raldaro.toadext.integration.Application;
import com.raldaro.toadext.integration.ConnectionParams;
import com.raldaro.toadext.integration.IConnectionParams;
import com.raldaro.toadext.integration.IConnectionParamsProvider;
import com.raldaro.toadext.util.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.util.SafeRunnable;
import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class ToadApplication extends Application implements
		IConnectionParamsProvider {

	/**
	 * Subclasses fill this when a path is set; it must end with a separator because file names are
	 * appended to it directly.
	 */
	protected String userFilePath = "";

	@Override
	public String toString() {
		return new StringBuilder().append("TOAD ").append(getVersion())
				.append("\nappPath: ").append(getApplicationPath())
				.append("\ndataPath: ").append(getDataPath())
				.append("\nuserFilePath: ").append(userFilePath)
				.append("\nappPath: ").toString();
	}

	/**
	 * Loaders accept an installation only when the application path, the data path and the version
	 * are all non-empty.
	 */
	public boolean isValid() {
		if (Str.isEmpty(getApplicationPath()) || Str.isEmpty(getDataPath())
				|| Str.isEmpty(getVersion())) {
            return false;
    }
		return true;
	}

	final List<IConnectionParams> connectionParams = new ArrayList<IConnectionParams>();

	private void loadConnections() {
		loadConnections(new File(userFilePath + "Connections.ini"));
	}

	void loadConnections(final File connectionFile) {
		if (connectionFile.exists()) {
			// SafeRunnable handles parse failures, so a broken file ends the scan while keeping
			// the sections already added.
			SafeRunnable.run(new SafeRunnable() {

				public void run() throws Exception {
					Wini ini = new Wini(connectionFile);
					for (String sectionName : ini.keySet()) {
						Profile.Section section = ini.get(sectionName);
						CaseInsensitiveMap map = new CaseInsensitiveMap(section);
						ConnectionParams connection = new ConnectionParams();
						connection.setUserName(map.get("User"));
						connection.setHost(map.get("Host"));
						connection.setServiceName(map.get("ServiceName"));
						connection.setSID(map.get("SID"));
						connection.setConnectAs(map.get("ConnectAs"));
						connection.setOracleHomePath(map.get("OracleHome"));
						connection.setAlias(map.get("Server"));
						connection.setDisplayName(map.get("Alias"));
						connection.setAutoLogon(map.getBoolean("AutoConnect"));
						connection
								.setSavePassword(map.getBoolean("SavePassword"));
						connection.setConnectionMethod(map.getInt("Method"));
						connection.setPort(map.getInt("Port"));
						if(connection.isValid()){
                            connectionParams.add(connection);
                    }
					}
				}
			});
		}
	}

	@Override
	public List<IConnectionParams> getConnectionParams() {
		// An empty list is the only load trigger, so a file with no valid sections is parsed again
		// on every call.
		if (connectionParams.isEmpty()) {
            loadConnections();
    }
		return connectionParams;

	}

	public String getUserFilePath() {
		return userFilePath;
	}

	/**
	 * Keys are lowercased with Locale.US on both insert and lookup, so "USER" in the file matches
	 * a lookup of "User".
	 */
	static class CaseInsensitiveMap extends HashMap<String, String> {
		private static final long serialVersionUID = -7408705358577970937L;

		CaseInsensitiveMap(Map<String, String> map) {
			for (Entry<String, String> entry : map.entrySet()) {
				put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
			}
		}

		public String get(String key) {
			String rc = super.get(key.toLowerCase(Locale.US));
			if (rc == null) {
                return "";
        }
			return rc;
		}

		public int getInt(String key) {
			int rc = 0;
			try {
				// A missing key reads as "", which fails to parse like any non-number, so an
				// absent Port gives 0.
				rc = Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
			}
			return rc;
		}
		
		
		
		public boolean getBoolean(String key) {
			// Only the exact text "1" counts as true; values such as "true" or "yes" give false.
			return "1".equals(get(key));
		}
	}
}
