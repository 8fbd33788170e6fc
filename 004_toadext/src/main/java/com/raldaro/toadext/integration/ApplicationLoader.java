/*
 * Base for loaders that build their application list lazily. The first getApplications call runs
 * loadApplications, which must assign a non-null list; later calls return a read-only view of that
 * list.
 */
package com.raldaro.toadext.integration;

import java.util.Collections;
import java.util.List;

public abstract class ApplicationLoader implements IApplicationLoader {

    protected List<IApplication> applications = null;

    protected ApplicationLoader() {
    }

    public abstract void loadApplications();

    public List<IApplication> getApplications() {
        if (applications == null) {
            loadApplications();
        }

        return Collections.unmodifiableList(applications);
    }

    /**
     * Reads the list without loading it, so getApplications must have run first. The first
     * case-insensitive path match wins; with no match it returns null.
     */
    public IApplication getByAppPath(String appPath) {
        for (IApplication application : applications)
            if (appPath.equalsIgnoreCase(application.getApplicationPath())) {
                return application;
            }
        return null;
    }
}
