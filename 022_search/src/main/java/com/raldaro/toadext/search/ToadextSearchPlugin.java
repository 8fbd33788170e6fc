package com.raldaro.toadext.search;

import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextSearchPlugin extends AbstractUIPlugin {

	private static ToadextSearchPlugin plugin;

	/**
	 * The constructor sets the default instance of the plugin.
	 */
	public ToadextSearchPlugin() {
		super();
		// getDefault returns null until the platform has constructed this plugin.
		ToadextSearchPlugin.plugin= this;
	}

	/**
	 * Returns the default instance of the plugin.
	 * 
	 * @return the default instance of the plugin
	 */
	public static ToadextSearchPlugin getDefault() {
		return ToadextSearchPlugin.plugin;
	}

	/**
	 * The start method loads the bundle's images into the icon factory.
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		// Images are loaded after super.start, once the bundle is active.
		IconFactory.loadBundleImages(this.getBundle());
	}

	/**
	 * Gets a dialog settings section.
	 * 
	 * @param key the name of the desired section
	 * @return the section, created if it did not exist
	 */
	public IDialogSettings getDialogSettingsSection(String key) {
		IDialogSettings dialogSettings = this.getDialogSettings();
		IDialogSettings section = dialogSettings.getSection(key);
		// Creates the section on first request, so callers never receive null.
		if (section == null) {
			section = dialogSettings.addNewSection(key);
		}
		return section;
	}
}
