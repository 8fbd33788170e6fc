package com.raldaro.toadext.oracle.detectors;

import com.raldaro.toadext.oracle.tns.IOracleHome;

import java.util.List;

/**
 * Detector of a specific Oracle installation. Detectors are contributed via
 * extension point {@link OracleInstallationRegistry#INSTALLATION_DETECTORS_ID}.
 */
public interface IOracleInstallationDetector {
	/**
	 * Detect Oracle Homes according to a specific method.
	 * 
	 * @return Oracle Home instances.
	 */
	public List<IOracleHome> getOracleHomes();
}
