package com.dranevex.instrumentation;

public final class MemoryInfo {

	public final long total;
	public final long free;
	public final long max;

	public MemoryInfo(long totalValue, long freeValue, long maxValue) {
		this.total = totalValue;
		this.free = freeValue;
		this.max = maxValue;
	}
}
