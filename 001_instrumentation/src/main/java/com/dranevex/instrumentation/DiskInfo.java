package com.dranevex.instrumentation;

public final class DiskInfo {

	public final String path;
	public final long total;
	public final long free;

	public DiskInfo(String rootPath, long totalSpace, long freeSpace) {
		this.path = rootPath;
		this.total = totalSpace;
		this.free = freeSpace;
	}
}
