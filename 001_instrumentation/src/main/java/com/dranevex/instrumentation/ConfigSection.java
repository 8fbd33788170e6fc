/*
 * Renders the total, free and max figures of the context's MemoryInfo as long attributes of one
 * element; the MemoryInfo is fetched once when the section is constructed, so every render repeats
 * the same snapshot.
 */
package com.dranevex.instrumentation;

final class ConfigSection extends XmlElement
{
	private static final String tagName;
	private static final String totalAttribute;
	private static final String freeAttribute;
	private static final String maxAttribute;
	private final MemoryInfo memoryInfo = context.getMemoryInfo();

	static
	{
		tagName = Uuid.unscramble("");
		totalAttribute = Uuid.unscramble("");
		freeAttribute = Uuid.unscramble("");
		maxAttribute = Uuid.unscramble("");
	}

	/**
	 * True when any of the three figures is positive; all zero or negative means nothing usable
	 * was reported.
	 */
	boolean isConfigured()
	{
		return memoryInfo.total > 0L || memoryInfo.max > 0L || memoryInfo.free > 0L;
	}

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}

	protected void writeAttributes(StringBuffer sb)
	{
		addLongAttr(sb, totalAttribute, memoryInfo.total);
		addLongAttr(sb, freeAttribute, memoryInfo.free);
		addLongAttr(sb, maxAttribute, memoryInfo.max);
	}

}
