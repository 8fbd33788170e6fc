/*
 * Loads every database adapter contributed to the dbAdapters extension point once, when the class
 * is initialized, and stores each one under the id the adapter reports. The static getAdapterById
 * delegates to this single eager instance. The package-private constructor accepts any extension
 * registry, so the loading step can run against a registry other than the platform's.
 */
package com.raldaro.toadext.sql.adapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class DatabaseAdapterRegistry {

    private static final Logger logger = Logger.getLogger(DatabaseAdapterRegistry.class);

    private static final DatabaseAdapterRegistry instance = new DatabaseAdapterRegistry();

    static final String EXTENSION_POINT_ID = "com.raldaro.toadext.sql.dbAdapters";

    private final Map<String, IDatabaseAdapter> adapters = new HashMap<String, IDatabaseAdapter>();

    private DatabaseAdapterRegistry() {
        this(Platform.getExtensionRegistry());
    }

    DatabaseAdapterRegistry(IExtensionRegistry registry) {
        IConfigurationElement[] cfgArr = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
        for (IConfigurationElement cfg : cfgArr) {
            try {
                // Each element's class attribute names the adapter to instantiate. An adapter
                // whose id repeats an earlier one replaces it in the map.
                IDatabaseAdapter v = (IDatabaseAdapter) cfg.createExecutableExtension("class");
                String id = v.getId();
                adapters.put(id, v);
                logger.info("Database adapter '" + id + "' created.");
            } catch (CoreException e) {
                // One failing adapter aborts the whole construction. For the static instance, this
                // makes initialization of the class itself fail.
                throw new RuntimeException("Can't create database adapter '" + cfg.getAttribute("class") + "'", e);
            }
        }
    }

    IDatabaseAdapter getAdapter(String id) {
        return adapters.get(id);
    }

    public static IDatabaseAdapter getAdapterById(String id) {
        // Returns null for an id that no loaded adapter reported.
        return instance.getAdapter(id);
    }
}
