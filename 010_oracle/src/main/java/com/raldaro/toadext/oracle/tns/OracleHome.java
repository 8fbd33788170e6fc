package com.raldaro.toadext.oracle.tns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleHome implements IOracleHome {

	private static final String TNSNAMES = "tnsnames.ora";

	private final String name;
	private final String homePath;
	private final String tnsPath;

	/**
	 * @param name
	 *            the home name
	 * @param homePath
	 *            the ORACLE_HOME directory
	 * @param tnsPath
	 *            the directory of tnsnames.ora (TNS_ADMIN) or null for
	 *            ORACLE_HOME/network/admin
	 */
	public OracleHome(String name, String homePath, String tnsPath) {
		this.name = name;
		this.homePath = homePath;
		this.tnsPath = tnsPath;
	}

	public String getName() {
		return name;
	}

	public String getHomePath() {
		return homePath;
	}

	public String getTnsNamesPath() {
		if (tnsPath != null || homePath == null) {
			return tnsPath;
		}
		return homePath + "/network/admin";
	}

	public List<INetService> getNetServices() throws IOException {
		List<INetService> services = new ArrayList<INetService>();
		if (getTnsNamesPath() != null) {
			read(new File(getTnsNamesPath(), TNSNAMES), services);
		}
		return services;
	}

	private static void read(File file, List<INetService> services) throws IOException {
		if (!file.isFile()) {
			return;
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("#[^\n]*", "");
		int i = 0;
		while (i < text.length()) {
			int eq = text.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String alias = text.substring(i, eq).trim();
			int start = eq + 1;
			while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
				start++;
			}
			int end = start;
			if (start < text.length() && text.charAt(start) == '(') {
				int depth = 0;
				do {
					char c = text.charAt(end++);
					depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				} while (depth > 0 && end < text.length());
			} else {
				while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
					end++;
				}
			}
			String value = text.substring(start, end);
			if ("IFILE".equalsIgnoreCase(alias)) {
				File included = new File(value.replaceAll("[\"']", ""));
				read(included.isAbsolute() ? included : new File(file.getParentFile(), included.getPath()), services);
			} else if (alias.length() > 0) {
				String descriptor = value.replaceAll("\\s*([()=])\\s*", "$1").replaceAll("\\s+", " ");
				for (String a : alias.split(",")) {
					services.add(new NetService(a.trim(), descriptor));
				}
			}
			i = end;
		}
	}

	private static class NetService implements INetService {

		private final String alias;
		private final String descriptor;

		NetService(String alias, String descriptor) {
			this.alias = alias;
			this.descriptor = descriptor;
		}

		public String getAlias() {
			return alias;
		}

		public String getAddressName() {
			return descriptor;
		}

		public String getHost() {
			return get("HOST");
		}

		public int getPort() {
			String port = get("PORT");
			return port == null ? 1521 : Integer.parseInt(port.trim());
		}

		public String getSID() {
			return get("SID");
		}

		public String getServiceName() {
			return get("SERVICE_NAME");
		}

		private String get(String key) {
			Matcher m = Pattern.compile("\\(" + key + "=([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(descriptor);
			return m.find() ? m.group(1) : null;
		}
	}
}
