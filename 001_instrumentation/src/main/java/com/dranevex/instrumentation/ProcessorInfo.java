package com.dranevex.instrumentation;

public final class ProcessorInfo {

	public final String name;
	public final long speed;

	public ProcessorInfo(String processorName, long clockSpeed) {
		this.name = processorName;
		this.speed = clockSpeed;
	}
}
