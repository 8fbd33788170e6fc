package com.raldaro.toadext.oracle.detectors;

/**
 * Access to System.getenv(String name); hides OracleInstallationRegistry
 * dependencies on the platform environment.
 */
@SuppressWarnings("restriction")
class InternalPathResolver implements ISystemPathResolver {
	/**
	 * Stateless singleton shared by every caller.
	 */
	private static final InternalPathResolver instance = new InternalPathResolver();

	private InternalPathResolver() {
	}

	static ISystemPathResolver getInstance() {
		return instance;
	}

	/**
	 * Never returns null. When ORACLE_HOME is set it is returned alone, and PATH is ignored.
	 */
	public String getSystemPath() {
		String path = null;

		// ORACLE_HOME takes precedence over the system Path
		if (System.getenv("ORACLE_HOME") != null) {
			path = System.getenv("ORACLE_HOME");
		} else {
			path = System.getenv("PATH");
		}

		if (path == null) {
			path = ""; // avoid NPE
		}

		return path;
	}
}
