/*
 * Eclipse plug-in activator. On bundle start it reports a feature start with the JVM system
 * properties, starts the connection service from ServiceFactory, and registers a
 * DatePatternProvider as an OSGi IDatePatternProvider service; the provider reads the plug-in
 * preference store. On stop it stops that service and reports the feature stop. The constructor
 * stores the instance in a static field. getDefault and the getSettings helpers read that field,
 * so they only work once the framework has created the plug-in.
 */
package com.raldaro.toadext;

import com.dranevex.instrumentation.RuntimeIntelligence;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.impl.DatePatternProvider;
import com.raldaro.toadext.services.impl.ServiceFactory;
import com.raldaro.toadext.sql.IDatePatternProvider;

import java.util.Hashtable;
import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextPlugin extends AbstractUIPlugin implements ToadextPreferences.IConstants {
	
	public static final String ID = "com.raldaro.toadext";
	public static final String INITIAL_SETUP = "toadext.initialized";
	
	private static ToadextPlugin plugin;
	private IConnectionService connectionService;
	
	public ToadextPlugin() {
		super();
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		RuntimeIntelligence.featureStart("ToadextPlugin", getProperties());
		super.start(context);

		connectionService = ServiceFactory.getConnectionService();
		connectionService.start();
		
		IDatePatternProvider provider = new DatePatternProvider(getPreferenceStore());
        // The service is registered with an empty property table, so consumers find it by the
        // interface name alone.
        context.registerService(IDatePatternProvider.class.getName(), provider, new Hashtable<String, Object>(0));
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		connectionService.stop();
		super.stop(context);
		RuntimeIntelligence.featureStop("ToadextPlugin");
	}
	
	public static ToadextPlugin getDefault() {
		return plugin;
	}
	
	public static IDialogSettings getSettings(Class<?> clazz) {
		IDialogSettings settings = getDefault().getDialogSettings();
		// Sections are keyed by the class's fully qualified name. Each class gets one section,
		// created on first use and returned unchanged afterwards.
		return ( settings.getSection(clazz.getName()) == null )
			? settings.addNewSection(clazz.getName())
			: settings.getSection(clazz.getName());
	}
	
	public static IDialogSettings getSettings(Class<?> clazz, String name) {
		// The named section is nested inside the class section. For example,
		// getSettings(Foo.class, "columns") yields section "columns" inside the section for Foo.
		IDialogSettings settings = getSettings(clazz);
		return ( settings.getSection(name) == null )
			? settings.addNewSection(name)
			: settings.getSection(name);
	}

	private Properties getProperties() {
		return System.getProperties();
	}
	
}
