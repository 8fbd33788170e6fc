package com.dranevex.instrumentation;

/**
 * WindowsInfoSource reads the system manufacturer and model from the registry.
 */
final class WindowsInfoSource extends DefaultInfoSource {

	private static final String biosKey = "HKLM\\HARDWARE\\DESCRIPTION\\System\\BIOS\\";

	private static WindowsInfoSource instance;

	private boolean loaded;
	private String manufacturer;
	private String model;

	static synchronized DefaultInfoSource getInstance() {
		if (instance == null) {
			instance = new WindowsInfoSource();
		}
		return instance;
	}

	synchronized void loadRegistry() {
		if (!loaded) {
			loaded = true;
			manufacturer = Platform.readRegistry(biosKey + "SystemManufacturer");
			model = Platform.readRegistry(biosKey + "SystemProductName");
		}
	}

	String getManufacturer() {
		loadRegistry();
		return manufacturer;
	}

	String getModel() {
		loadRegistry();
		return model;
	}
}
