package com.dranevex.instrumentation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Platform tells the host operating system apart and reads Windows registry values.
 */
final class Platform {

	private static final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

	private Platform() {
	}

	static boolean isWindows() {
		return osName.startsWith("windows");
	}

	static boolean isLinux() {
		return osName.startsWith("linux");
	}

	/**
	 * Reads a string value with "reg query".
	 * @param key the key path and the value name, separated by the last backslash.
	 * @return the value, or null if it cannot be read.
	 */
	static String readRegistry(String key) {
		int split = key == null ? -1 : key.lastIndexOf('\\');
		if (split <= 0) {
			return null;
		}
		String valueName = key.substring(split + 1);
		try {
			Process process = new ProcessBuilder("reg", "query", key.substring(0, split), "/v", valueName)
					.redirectErrorStream(true).start();
			process.getOutputStream().close();
			String result = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					int type = trimmed.indexOf("REG_");
					if (result == null && type > 0 && trimmed.substring(0, type).trim().equalsIgnoreCase(valueName)) {
						int value = trimmed.indexOf(' ', type);
						result = value < 0 ? "" : trimmed.substring(value).trim();
					}
				}
			} finally {
				reader.close();
			}
			return process.waitFor() == 0 ? result : null;
		} catch (Exception e) {
			return null;
		}
	}
}
