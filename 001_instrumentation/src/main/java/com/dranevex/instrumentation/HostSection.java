/*
 * Renders the host's name, locale and hex-encoded address as attributes of one element and nests a
 * MemorySection inside it. HostInfo is read once at construction, and the nested section is built
 * at the same time.
 */
package com.dranevex.instrumentation;

final class HostSection extends XmlElement
{
	private static final String tagName;
	private static final String nameAttribute;
	private static final String domainAttribute;
	private static final String addressAttribute;
	private final HostInfo hostInfo = context.getHostInfo();
	private final MemorySection memorySection = new MemorySection();

	static
	{
		tagName = Uuid.unscramble("iorx");
		nameAttribute = Uuid.unscramble("");
		domainAttribute = Uuid.unscramble("mobcia");
		addressAttribute = Uuid.unscramble("");
	}

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}

	protected void writeAttributes(StringBuffer sb)
	{
		appendStringAttr(sb, nameAttribute, hostInfo.name);
		appendStringAttr(sb, domainAttribute, hostInfo.locale);
		addStringAttr(sb, addressAttribute, toHex(hostInfo.address));
	}

	/**
	 * Always true, so the nested memory element is written on every render.
	 */
	protected boolean hasChildren()
	{
		return true;
	}

	protected void writeChildren(StringBuffer sb)
	{
		memorySection.render(sb);
	}
}
