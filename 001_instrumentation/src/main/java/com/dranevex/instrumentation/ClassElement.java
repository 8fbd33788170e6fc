package com.dranevex.instrumentation;

import java.util.Hashtable;

/**
 * ClassElement represents a class XML element.
 */
public class ClassElement extends SectionBase {
	/** The XML tag name. */
	private static final String tagName =
		Uuid.unscramble( "brs/xrhv}" );

	/**
	 * Initializes a ClassElement with the given parameters and no child element.
	 * @param agentConfig agent config used in the current application.
	 * @param settingsRegistry parameters passed to the base section.
	 */
	public ClassElement( Uuid agentConfig, Hashtable settingsRegistry ) {
		super( agentConfig, null, settingsRegistry );
	}
	
	/**
	 * Initializes a ClassElement with the given child and parameters.
	 * @param config agent config used in the current application.
	 * @param child optional child element.
	 * @param settingsRegistry parameters passed to the base section.
	 */
	public ClassElement( Uuid config, SectionContent child,
		Hashtable settingsRegistry ) {
		super( config, child, settingsRegistry );
	}
	
	@Override
	public void render( StringBuffer buf ) { writeElement( buf, tagName ); }
}
