package com.dranevex.instrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * DefaultInfoSource knows only what the Java runtime tells.
 */
class DefaultInfoSource extends PlatformInfoSource {

	private static DefaultInfoSource instance;

	static synchronized DefaultInfoSource getInstance() {
		if (instance == null) {
			instance = new DefaultInfoSource();
		}
		return instance;
	}

	Collection getProcessors() {
		Collection result = new ArrayList();
		String arch = System.getProperty("os.arch");
		for (int i = getProcessorCount(); i > 0; i--) {
			result.add(new ProcessorInfo(arch, 0));
		}
		return result;
	}

	int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	Calendar getBootTime() {
		return null;
	}

	String getBootDescription() {
		return null;
	}

	long getTotalMemory() {
		return 0;
	}

	String getManufacturer() {
		return null;
	}

	String getModel() {
		return null;
	}
}
