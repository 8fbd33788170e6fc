/*
 * Supplies the path string searched for Oracle installations.
 */
package com.raldaro.toadext.oracle.detectors;

public interface ISystemPathResolver {
	String getSystemPath();
}
