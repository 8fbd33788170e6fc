package com.dranevex.instrumentation;

/**
 * DefaultSection writes the runtime language element of the system profile.
 */
final class DefaultSection extends XmlElement {

	@Override
	protected void render(StringBuffer buf) {
		SingletonSection.getInstance().render(buf);
	}
}
