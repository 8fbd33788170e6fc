package com.dranevex.instrumentation;

import java.util.Vector;

/**
 * PrimarySections collects one element per processor reported by the agent context.
 */
final class PrimarySections {

	private PrimarySections() {
	}

	static Vector collect() {
		Vector sections = new Vector();
		ProcessorInfo[] processors = XmlElement.context.getProcessors();
		for (int index = 0; index < processors.length; index++) {
			sections.addElement(new ProcessorSection(processors[index]));
		}
		return sections;
	}

	private static final class ProcessorSection extends XmlElement {
		private static final String tagName = "processor";
		private static final String nameAttr = "name";
		private static final String speedAttr = "speed";

		private final ProcessorInfo processor;

		ProcessorSection(ProcessorInfo info) {
			this.processor = info;
		}

		@Override
		protected void render(StringBuffer buf) {
			writeElement(buf, tagName);
		}

		@Override
		protected void writeAttributes(StringBuffer buf) {
			addStringAttr(buf, nameAttr, processor.name);
			addLongAttr(buf, speedAttr, processor.speed);
		}
	}
}
