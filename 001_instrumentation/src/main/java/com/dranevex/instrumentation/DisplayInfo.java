package com.dranevex.instrumentation;

public final class DisplayInfo {

	public final String name;
	public final int width;
	public final int height;
	public final int depth;

	public DisplayInfo(String displayName, int displayWidth, int displayHeight, int refreshRate) {
		this.name = displayName;
		this.width = displayWidth;
		this.height = displayHeight;
		this.depth = refreshRate;
	}
}
