/*
 * Renders the start and end values of the context's LongPair, each passed through toMegabytes, as
 * two long attributes of one element; the pair is read once when the section is constructed.
 */
package com.dranevex.instrumentation;

final class PlatformSection extends XmlElement
{
	private static final String tagName;
	private static final String startAttribute;
	private static final String endAttribute;
	private final LongPair longPair = context.getLongPair();

	static
	{
		tagName = Uuid.unscramble("");
		startAttribute = Uuid.unscramble("");
		endAttribute = Uuid.unscramble("");
	}

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}

	protected void writeAttributes(StringBuffer sb)
	{
		appendLongAttr(sb, startAttribute, toMegabytes(longPair.start));
		appendLongAttr(sb, endAttribute, toMegabytes(longPair.end));
	}
}
