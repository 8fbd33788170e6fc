package com.dranevex.instrumentation;

import java.util.Calendar;
import java.util.Collection;

/**
 * PlatformInfoSource gives the hardware and operating system facts of the system profile.
 */
abstract class PlatformInfoSource {

	abstract Collection getProcessors();

	abstract int getProcessorCount();

	abstract Calendar getBootTime();

	abstract String getBootDescription();

	abstract long getTotalMemory();

	/** @return the system manufacturer, or null. */
	abstract String getManufacturer();

	/** @return the system model, or null. */
	abstract String getModel();
}
