package com.dranevex.instrumentation;

/**
 * SectionContent is an optional child element of a report section.
 */
public abstract class SectionContent extends XmlElement {

	/**
	 * Indicates whether there is anything to write.
	 * @return true if {@link #render render(StringBuffer)} writes an element.
	 */
	protected abstract boolean hasContent();
}
