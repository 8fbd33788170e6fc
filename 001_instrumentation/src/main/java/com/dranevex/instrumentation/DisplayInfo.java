package com.dranevex.instrumentation;

public final class DisplayInfo {

	public final String name;
	public final int width;
	public final int height;
	public final int refreshRate;

	public DisplayInfo(String displayName, int displayWidth, int displayHeight, int refreshRate) {
		this.name = displayName;
		this.width = displayWidth;
		this.height = displayHeight;
		this.refreshRate = refreshRate;
	}
}
