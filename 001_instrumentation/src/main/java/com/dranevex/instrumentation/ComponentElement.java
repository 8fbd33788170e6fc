package com.dranevex.instrumentation;

import java.util.Hashtable;

/**
 * ComponentElement represents a component XML element.
 */
public final class ComponentElement extends AbstractParamSection {
	/** The XML tag name. */
	private static final String tagName =
		Uuid.unscramble( "uaptbx" );

	/**
	 * Initializes a ComponentElement with no child element.
	 * @param agentConfig agent config used in the current application.
	 * @param params parameters passed to the base section.
	 */
	public ComponentElement( Uuid agentConfig, Hashtable params ) {
		this( agentConfig, null, params );
	}
	
	/**
	 * Initializes a ComponentElement with an optional child element.
	 * @param agentConfig agent config used in the current application.
	 * @param child optional child element.
	 * @param params parameters passed to the base section.
	 */
	public ComponentElement( Uuid agentConfig,
		SectionContent child, Hashtable params ) {
		super( agentConfig, child, params );
	}
	
	@Override
	protected void render( StringBuffer buf ) { writeElement( buf, tagName ); }
}
