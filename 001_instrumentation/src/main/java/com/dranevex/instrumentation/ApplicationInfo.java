package com.dranevex.instrumentation;

public final class ApplicationInfo {

	public final String description;
	public final long major;
	public final long minor;
	public final IsoTimestamp uptimeStarted;
	public final String uptimeDescription;

	public ApplicationInfo(String descriptionValue, long majorVersion, long minorVersion,
			IsoTimestamp startTime, String startDescription) {
		this.description = descriptionValue;
		this.major = majorVersion;
		this.minor = minorVersion;
		this.uptimeStarted = startTime;
		this.uptimeDescription = startDescription;
	}
}
