package com.dranevex.instrumentation;

public final class GraphicsInfo {

	public final String name;
	public final long colors;
	public final long memory;

	public GraphicsInfo(String deviceName, long colorCount, long acceleratedMemory) {
		this.name = deviceName;
		this.colors = colorCount;
		this.memory = acceleratedMemory;
	}
}
