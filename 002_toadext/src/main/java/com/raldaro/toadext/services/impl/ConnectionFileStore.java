package com.raldaro.toadext.services.impl;

import com.raldaro.toadext.models.CollectionPreloader;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Keeps the connections the user created (origin {@link Origin#DEFAULT}) in an XML properties file: their properties,
 * visible schemas, auto-logon and, only when "save password" is set, the password.
 */
public class ConnectionFileStore implements IConnectionStore {

	private static final Logger logger = Logger.getLogger(ConnectionFileStore.class);

	private static final String CONNECTIONS = "connections";
	private static final String PROPERTY = ".property.";
	private static final String SCHEMA = ".schema.";
	private static final String USER_NAME = ".userName";
	private static final String PASSWORD = ".password";
	private static final String SAVE_PASSWORD = ".savePassword";
	private static final String AUTO_LOGON = ".autoLogon";
	private static final String DISPLAY_NAME = ".displayName";

	private final File file;

	public ConnectionFileStore(File file) {
		this.file = file;
	}

	public int getPriority() {
		return 100;
	}

	public void store(IConnectionService connectionService) throws IOException {
		Properties props = new Properties();
		StringBuilder ids = new StringBuilder();
		for (IMConnection connection : connectionService.getConnections()) {
			if (connection.getOrigin() != Origin.DEFAULT || !(connection instanceof MConnection)) {
				continue;
			}
			MConnection cn = (MConnection) connection;
			String key = cn.getUUID().toString();
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(key);
			for (Map.Entry<Object, Object> e : cn.getProperties().entrySet()) {
				props.setProperty(key + PROPERTY + e.getKey(), String.valueOf(e.getValue()));
			}
			String[] schemas = cn.getVisibleSchemaNames();
			for (int i = 0; i < schemas.length; i++) {
				props.setProperty(key + SCHEMA + i, schemas[i]);
			}
			props.setProperty(key + DISPLAY_NAME, String.valueOf(cn.getDisplayName()));
			props.setProperty(key + USER_NAME, cn.getUserName());
			props.setProperty(key + SAVE_PASSWORD, String.valueOf(cn.isSavePassword()));
			props.setProperty(key + AUTO_LOGON, String.valueOf(cn.isAutoLogon()));
			if (cn.isSavePassword()) {
				props.setProperty(key + PASSWORD, cn.getPassword());
			}
		}
		props.setProperty(CONNECTIONS, ids.toString());

		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			props.storeToXML(out, null, "UTF-8");
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void restore(IConnectionService connectionService) throws IOException {
		if (!file.isFile()) {
			return;
		}
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
		String ids = props.getProperty(CONNECTIONS, "");
		for (String key : ids.split(",")) {
			if (key.length() == 0) {
				continue;
			}
			String adapterId = props.getProperty(key + PROPERTY + "adapterId");
			IDatabaseAdapter adapter = getAdapter(adapterId);
			if (adapter == null) {
				logger.warn("Connection " + key + " skipped: no database adapter '" + adapterId + "'");
				continue;
			}
			MConnection cn = new MConnection(adapter, new CollectionPreloader(), UUID.fromString(key), Origin.DEFAULT);
			String prefix = key + PROPERTY;
			for (String name : props.stringPropertyNames()) {
				if (name.startsWith(prefix)) {
					cn.getProperties().setProperty(name.substring(prefix.length()), props.getProperty(name));
				}
			}
			int count = 0;
			while (props.getProperty(key + SCHEMA + count) != null) {
				count++;
			}
			String[] schemas = new String[count];
			for (int i = 0; i < count; i++) {
				schemas[i] = props.getProperty(key + SCHEMA + i);
			}
			cn.setVisibleSchemaNames(schemas);
			cn.setUserName(props.getProperty(key + USER_NAME, ""));
			cn.setSavePassword(Boolean.parseBoolean(props.getProperty(key + SAVE_PASSWORD)));
			if (cn.isSavePassword()) {
				cn.setPassword(props.getProperty(key + PASSWORD, ""));
				cn.setAutoLogon(Boolean.parseBoolean(props.getProperty(key + AUTO_LOGON)));
			}
			cn.setDisplayName(props.getProperty(key + DISPLAY_NAME));
			connectionService.addConnection(cn);
		}
	}

	protected IDatabaseAdapter getAdapter(String id) {
		return DatabaseAdapterRegistry.getAdapterById(id);
	}
}
