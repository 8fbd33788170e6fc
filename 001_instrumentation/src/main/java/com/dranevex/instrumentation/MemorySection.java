package com.dranevex.instrumentation;

final class MemorySection extends XmlElement
{
	private static final String tagName;
	private static final String totalAttribute;
	private static final String freeAttribute;
	private static final String maxAttribute;
	private static final String enabledAttribute;
	private static final String detailsAttribute;
	private final ApplicationInfo applicationInfo = encoder.getApplicationInfo();

	static
	{
		tagName = Uuid.unscramble("");
		totalAttribute = Uuid.unscramble("");
		freeAttribute = Uuid.unscramble("");
		maxAttribute = Uuid.unscramble("");
		enabledAttribute = Uuid.unscramble("");
		detailsAttribute = Uuid.unscramble("");
	}

	public void render(StringBuffer sb)
	{
		writeElement(sb, tagName);
	}

	protected void writeAttributes(StringBuffer sb)
	{
		appendLongAttr(sb, totalAttribute, applicationInfo.totalMemory);
		appendLongAttr(sb, freeAttribute, applicationInfo.freeMemory);
		appendLongAttr(sb, maxAttribute, applicationInfo.maxMemory);
		addBooleanAttr(sb, enabledAttribute, applicationInfo.enabled);
		if (applicationInfo.details != null)
		{
			appendStringAttr(sb, detailsAttribute, applicationInfo.details.toString());
		}
	}
}
