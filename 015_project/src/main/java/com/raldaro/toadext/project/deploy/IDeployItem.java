/*
 * Read-only view of one file's logon, deploy and error outcome.
 */
package com.raldaro.toadext.project.deploy;

import org.eclipse.core.runtime.IPath;

public interface IDeployItem {

	boolean isLogged();

	boolean isDeployed();

	String getErrorString();

	IPath getFilePath();

	String getProjectName();

}
