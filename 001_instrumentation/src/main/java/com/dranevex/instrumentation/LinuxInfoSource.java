package com.dranevex.instrumentation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

/**
 * LinuxInfoSource reads /proc and /sys/class/dmi.
 */
final class LinuxInfoSource extends DefaultInfoSource {

	private static LinuxInfoSource instance;

	private Collection processors;

	static synchronized DefaultInfoSource getInstance() {
		if (instance == null) {
			instance = new LinuxInfoSource();
		}
		return instance;
	}

	synchronized Collection getProcessors() {
		if (processors == null) {
			Collection result = new ArrayList();
			String name = null;
			for (String line : readLines("/proc/cpuinfo")) {
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (line.startsWith("model name")) {
					name = value;
				} else if (line.startsWith("cpu MHz")) {
					result.add(new ProcessorInfo(name, (long) parseDouble(value)));
					name = null;
				} else if (line.trim().length() == 0 && name != null) {
					result.add(new ProcessorInfo(name, 0));
					name = null;
				}
			}
			if (name != null) {
				result.add(new ProcessorInfo(name, 0));
			}
			processors = result;
			if (result.isEmpty()) {
				processors = super.getProcessors();
			}
		}
		return processors;
	}

	int getProcessorCount() {
		Collection found = getProcessors();
		return found.isEmpty() ? super.getProcessorCount() : found.size();
	}

	Calendar getBootTime() {
		List lines = readLines("/proc/uptime");
		if (lines.isEmpty()) {
			return null;
		}
		String first = (String) lines.get(0);
		double seconds = parseDouble(first.substring(0, Math.max(0, first.indexOf(' '))));
		if (seconds <= 0) {
			return null;
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(System.currentTimeMillis() - (long) (seconds * 1000));
		return calendar;
	}

	String getBootDescription() {
		return firstLine("/proc/version");
	}

	long getTotalMemory() {
		for (String line : readLines("/proc/meminfo")) {
			if (line.startsWith("MemTotal:")) {
				String value = line.substring(9).trim();
				int unit = value.indexOf(' ');
				return (long) parseDouble(unit < 0 ? value : value.substring(0, unit)) * 1024;
			}
		}
		return 0;
	}

	String getManufacturer() {
		return firstLine("/sys/class/dmi/id/sys_vendor");
	}

	String getModel() {
		return firstLine("/sys/class/dmi/id/product_name");
	}

	private static String firstLine(String path) {
		List<String> lines = readLines(path);
		return lines.isEmpty() ? null : lines.get(0).trim();
	}

	private static List<String> readLines(String path) {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// not readable here
		}
		return lines;
	}

	private static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
