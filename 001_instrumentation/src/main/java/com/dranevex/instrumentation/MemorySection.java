/*
 * Renders the description, the major and minor numbers and the uptime details of the context's
 * ApplicationInfo as attributes of one element, which HostSection nests inside its own. The
 * ApplicationInfo is read once at construction.
 */
package com.dranevex.instrumentation;

final class MemorySection extends XmlElement
{
	private static final String tagName;
	private static final String totalAttribute;
	private static final String freeAttribute;
	private static final String maxAttribute;
	private static final String enabledAttribute;
	private static final String detailsAttribute;
	private final ApplicationInfo applicationInfo = context.getApplicationInfo();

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
		appendStringAttr(sb, totalAttribute, applicationInfo.description);
		appendLongAttr(sb, freeAttribute, applicationInfo.major);
		appendLongAttr(sb, maxAttribute, applicationInfo.minor);
		// The attribute is left out when uptimeStarted is null, since calling toString on it would
		// throw.
		if (applicationInfo.uptimeStarted != null)
		{
			appendStringAttr(sb, enabledAttribute, applicationInfo.uptimeStarted.toString());
		}
		addStringAttr(sb, detailsAttribute, applicationInfo.uptimeDescription);
	}
}
