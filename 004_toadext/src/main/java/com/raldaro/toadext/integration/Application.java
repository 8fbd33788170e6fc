/*
 * Holds one application's version string, parsed version, data path and install path, filled in
 * through the setters. setVersion keeps the parsed version in step with the string.
 * getUserFilePath from IApplication is left to subclasses.
 */
package com.raldaro.toadext.integration;

import com.raldaro.toadext.ToadextPlugin;

import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public abstract class Application implements IApplication {
    private String version;
    protected String dataPath;
    public Version versionNo;
    protected String applicationPath;

    public String getVersion() {
        return version;
    }

    /**
     * When the Version parser rejects the string, versionNo becomes the empty version, the
     * previous version string is kept, and a warning is logged to the plugin log.
     */
    public void setVersion(String version) {
        try {
			versionNo = new Version(version);
			this.version = version;
		} catch (IllegalArgumentException e) {
			versionNo = Version.emptyVersion;
			ToadextPlugin.getDefault().getLog().log(new Status(Status.WARNING, "com.raldaro.toadext", e.getMessage(), e));
		}
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public boolean isValid() {
        return false;
    }

}
