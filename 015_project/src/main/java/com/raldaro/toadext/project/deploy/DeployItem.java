/*
 * Mutable per-file record of one deploy attempt, filled in by DeployJob and read through
 * IDeployItem by the deployment log.
 */
package com.raldaro.toadext.project.deploy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

class DeployItem implements IDeployItem {

	static final String ERR_NO_CONNECTION = "connection not set";
	static final String ERR_CONNECTION = "connection error";
	static final String ERR_COMPILE = "compile errors";

	private final IPath filePath;
	private final String projectName;
	/**
	 * Both flags start false and the error string empty. The setters are package-private, so only
	 * the deploy package changes them.
	 */
	private boolean logged = false;
	private boolean deployed = false;
	private String errorString = "";

	/**
	 * Keeps only the project-relative path and the project name, not the IFile itself.
	 */
	DeployItem(IFile file) {
		this.filePath = file.getProjectRelativePath();
		this.projectName = file.getProject().getName();
	}

	@Override
	public String getErrorString() {
		return errorString;
	}

	void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	@Override
	public IPath getFilePath() {
		return filePath;
	}

	@Override
	public String getProjectName() {
		return projectName;
	}

	@Override
	public boolean isLogged() {
		return logged;
	}

	void setLogged(boolean logged) {
		this.logged = logged;
	}

	@Override
	public boolean isDeployed() {
		return deployed;
	}

	void setDeployed(boolean deployed) {
		this.deployed = deployed;
	}

}
