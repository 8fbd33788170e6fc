/*
 * Merges the applications of three fixed loaders into one list when the shared instance is first
 * requested. It also resolves the installed default application from a path stored in the Windows
 * registry. Loaders are asked in the order they were added, so earlier loaders come first in the
 * list and win path lookups.
 */
package com.raldaro.toadext.integration;

import com.raldaro.toadext.integration.toad.AppLoaderToad095;
import com.raldaro.toadext.integration.toad.AppLoaderToad097;
import com.raldaro.toadext.integration.toad.AppLoaderToad100;
import com.raldaro.toadext.oracle.reg.WinRegistry;
import com.raldaro.toadext.oracle.reg.WinRegistryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationRegistry {

    private final List<IApplicationLoader> appLoaders = new ArrayList<IApplicationLoader>();
    private final List<IApplication> applications = new ArrayList<IApplication>();
    private static ApplicationRegistry instance = null;

    private ApplicationRegistry() {
        appLoaders.add(AppLoaderToad095.getDefault());
        appLoaders.add(AppLoaderToad097.getDefault());
        appLoaders.add(AppLoaderToad100.getDefault());
        // Runs after the loaders are added. Calling each loader's getApplications also fills that
        // loader's own list, which its getByAppPath later needs.
        loadApplications();
    }

    public static ApplicationRegistry getDefault() {
        if (instance == null) {
            instance = new ApplicationRegistry();
        }
        return instance;
    }

    private void loadApplications() {
        for (IApplicationLoader loader : appLoaders) {
            applications.addAll(loader.getApplications());
        }
    }

    public List<IApplication> getApplications() {
        return Collections.unmodifiableList(applications);
    }

    /**
     * Opens and reads the registry on every call. When the key is missing, the value is missing or
     * no loader knows the path, it returns NOT_FOUND rather than null.
     */
    public IApplication getDefaultApplication() {
        WinRegistry registry = new WinRegistry();
        WinRegistryKey key = registry.getKey(WinRegistry.RootKeys.HKEY_LOCAL_MACHINE, "Software\\Quest Software");
        if (key != null) {
            String appPath = key.getValue("LFPathToad");
            if (appPath != null) {
                for (IApplicationLoader loader : appLoaders) {
                    IApplication application = loader.getByAppPath(appPath);
                    if (application != null)
                        return application;
                }
            }
        }
        return IApplication.NOT_FOUND;
    }

}
