/*
 * Plugin activator that keeps its instance in a static field for getDefault. On start it resolves
 * the JDBC driver location from the toadext.jdbc system property or the preference store, and it
 * logs whether one is defined.
 */
package com.raldaro.toadext.oracle;

import com.raldaro.toadext.oracle.prefs.ToadextOraclePreferences;
import com.raldaro.toadext.util.Str;

import org.apache.log4j.Logger;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextOraclePlugin extends AbstractUIPlugin {

	private static final Logger logger = Logger
			.getLogger(ToadextOraclePlugin.class);

	public static final String ID = "com.raldaro.toadext.oracle";

	private static ToadextOraclePlugin plugin;

	public static final String JDBC_DRIVER_PROPERTY = "toadext.jdbc";

	public ToadextOraclePlugin() {
		// getDefault returns the instance built last, or null before any has been built.
		plugin = this;
	}

	public void start(final BundleContext context) throws Exception {
		super.start(context);

		final String jdbcDriverProperty = getJdbcDriverProperty();

		if (Str.isEmpty(jdbcDriverProperty)) {
			logger.info("no jdbc driver location defined");
		} else {
			logger
					.info("used jdbc driver at " + jdbcDriverProperty);
		}
	}

	public void stop(final BundleContext context) throws Exception {
	}

	private String getJdbcDriverProperty() {
		// A property set on the command line wins. Only when it is absent is the preference value
		// copied into it, so later readers of the property see the same value.
		if (System.getProperty(JDBC_DRIVER_PROPERTY) == null) {
			System.setProperty(JDBC_DRIVER_PROPERTY, getPreferenceStore()
					.getString(ToadextOraclePreferences.IConstants.PREFERENCE_DRIVER));
		}

		return System.getProperty(JDBC_DRIVER_PROPERTY);
	}

	public static ToadextOraclePlugin getDefault() {
		return plugin;
	}
}
