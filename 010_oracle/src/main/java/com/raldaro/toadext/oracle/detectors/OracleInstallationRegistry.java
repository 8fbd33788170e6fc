package com.raldaro.toadext.oracle.detectors;

import com.raldaro.toadext.oracle.tns.IOracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Collects available {@link IOracleInstallationDetector} that might be defined
 * according to {@link #INSTALLATION_DETECTORS_ID}. It allows to get available
 * Oracle Homes and allows to get jdbc driver location.
 */
public class OracleInstallationRegistry {

	static final String INSTALLATION_DETECTORS_ID = "com.raldaro.toadext.oracle.detectors"; //$NON-NLS-N$

	private final List<IOracleInstallationDetector> detectors = new ArrayList<IOracleInstallationDetector>();

	public OracleInstallationRegistry() {
		this(Platform.getExtensionRegistry());
	}

	/**
	 * The extension registry is a parameter so another one can be supplied. Each contributed
	 * element becomes one detector.
	 */
	OracleInstallationRegistry(IExtensionRegistry registry) {
		for (IConfigurationElement element : registry
				.getConfigurationElementsFor(INSTALLATION_DETECTORS_ID)) {
			addInstallationDetector(element);
		}
	}

	/**
	 * A detector whose class cannot be created is skipped after its stack trace is printed; the
	 * others still load.
	 */
	private void addInstallationDetector(IConfigurationElement element) {
		try {
			detectors.add((IOracleInstallationDetector) element
					.createExecutableExtension("class")); //$NON-NLS-N$
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries every detector on each call. A home reported by several detectors appears more than
	 * once.
	 */
	public List<IOracleHome> getAllOracleHomes() {
		final List<IOracleHome> homes = new ArrayList<IOracleHome>();
		for (IOracleInstallationDetector detector : detectors) {
			homes.addAll(detector.getOracleHomes());
		}
		return homes;
	}

	/**
	 * Looks up a JDBC driver JAR within the Oracle Home found on the system
	 * path, trying the newest driver supported by the running Java version
	 * first so that no java.lang.UnsupportedClassVersionError occurs.
	 * 
	 * @return JDBC Driver Location that is known or an empty string.
	 */
	public String getJdbcDriverLocation() {
		return getJdbcDriverLocation(InternalPathResolver.getInstance());
	}

	/**
	 * Get the JDBC driver location where the system PATH might be replaced by a
	 * stub.
	 * 
	 * @param resolver
	 *            A provider of the current system path.
	 * @return JDBC Driver Location that is known or an empty string.
	 */
	String getJdbcDriverLocation(ISystemPathResolver resolver) {
		String location = ""; //$NON-NLS-1$
		// Order matters: ojdbc6, then ojdbc5, then ojdbc14. Each is tried only when the running
		// Java is at least that version.
		if (getJavaVersion() >= 6) {
			location = lookupDriver(resolver, "ojdbc6.jar", "/", "/jdbc/lib/"); //$NON-NLS-N$
			if (location != null) {
				return location;
			}
		}
		if (getJavaVersion() >= 5) {
			location = lookupDriver(resolver, "ojdbc5.jar", "/", "/jdbc/lib/"); //$NON-NLS-N$
			if (location != null) {
				return location;
			}
		}
		if (getJavaVersion() >= 4) {
			location = lookupDriver(resolver, "ojdbc14.jar", "/",
					"/sqldeveloper/jdbc/lib/", "/jdbc/lib/"); //$NON-NLS-N$
			if (location != null) {
				return location;
			}
		}

		return ""; //$NON-NLS-1$
	}

	private String lookupDriver(ISystemPathResolver resolver, String jarName,
			String... subPaths) {
		// The detectors are queried again for every path entry.
		for (String path : resolver.getSystemPath().split(File.pathSeparator)) {
			for (IOracleHome home : getAllOracleHomes()) {
				// Substring match, so an entry inside a home matches: "C:/ora/bin" contains
				// "C:/ora".
				if (path.contains(home.getHomePath())) {
					// only the first Oracle Home on this path entry is checked
					for (String sub : subPaths) {
						// Sub-paths begin and end with "/", so "C:/ora" + "/jdbc/lib/" + jar gives
						// a full file name. The result uses the platform separator.
						String fullPath = home.getHomePath() + sub;
						if (new File(fullPath + jarName).exists()) {
							return fullPath.replace('/',
									File.separatorChar).replace('\\',
									File.separatorChar) + jarName;
						}
					}
					break;
				}
			}
		}

		// fall back to a driver placed within the installation
		String location = Platform.getInstallLocation().getURL().getPath()
				+ "plugin/" + jarName; //$NON-NLS-N$

		if (new File(location).exists()) {
			return location;
		}

		// Null makes the caller try the next older driver name.
		return null;
	}

	/**
	 * Examples: "1.6.0_45" gives 6, and "11.0.2" gives 11.
	 */
	private int getJavaVersion() {
		String version = System.getProperty("java.version"); //$NON-NLS-N$
		// "1.x.y" up to Java 8, "x.y.z" afterwards
		if (version.startsWith("1.")) { //$NON-NLS-N$
			return Integer.parseInt(version.substring(2, 3));
		}
		// Reads only the leading digits, so "17-ea" gives 17.
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		return Integer.parseInt(version.substring(0, end));
	}
}
