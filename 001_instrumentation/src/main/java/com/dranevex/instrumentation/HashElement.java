package com.dranevex.instrumentation;

/**
 * HashElement represents the context version string.
 * <p>The version bytes are written as hex digits.
 */
final class HashElement extends XmlElement {
	private static final String tagName =
		Uuid.unscramble( "vshr" );
	private static final String valueAttr =
		Uuid.unscramble( "oapg" );
	private final String hashValue = toHex(
		context.getVersion() );
	
	@Override
	public void render( StringBuffer buf ) { writeElement( buf, tagName ); }
	
	@Override
	protected void writeAttributes( StringBuffer buf ) {
		appendStringAttr( buf, valueAttr, hashValue );
	}
}
