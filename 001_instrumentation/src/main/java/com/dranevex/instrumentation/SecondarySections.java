package com.dranevex.instrumentation;

import java.util.Vector;

/**
 * SecondarySections collects one element per file system root reported by the agent context.
 */
final class SecondarySections {

	private SecondarySections() {
	}

	static Vector collect() {
		Vector sections = new Vector();
		DiskInfo[] disks = XmlElement.context.getDisks();
		for (int index = 0; index < disks.length; index++) {
			sections.addElement(new DiskSection(disks[index]));
		}
		return sections;
	}

	private static final class DiskSection extends XmlElement {
		private static final String tagName = "disk";
		private static final String pathAttr = "path";
		private static final String totalAttr = "total";
		private static final String freeAttr = "free";

		private final DiskInfo disk;

		DiskSection(DiskInfo info) {
			this.disk = info;
		}

		@Override
		protected void render(StringBuffer buf) {
			writeElement(buf, tagName);
		}

		@Override
		protected void writeAttributes(StringBuffer buf) {
			addStringAttr(buf, pathAttr, disk.path);
			addLongAttr(buf, totalAttr, toMegabytes(disk.total));
			addLongAttr(buf, freeAttr, toMegabytes(disk.free));
		}
	}
}
