package com.dranevex.instrumentation;

final class ExtraSection extends SectionContent {

	private static final String tagName = "processors";
	private static final String countAttr = "count";

	private final int count = context.getProcessorCount();

	@Override
	protected boolean hasContent() {
		return count > 0;
	}

	@Override
	protected void render(StringBuffer buf) {
		writeElement(buf, tagName);
	}

	@Override
	protected void writeAttributes(StringBuffer buf) {
		appendIntAttr(buf, countAttr, count);
	}
}
