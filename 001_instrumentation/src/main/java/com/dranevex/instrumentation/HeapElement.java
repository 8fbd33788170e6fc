package com.dranevex.instrumentation;

/**
 * HeapElement writes an element with the status values
 * obtained from the agent context.
 */
final class HeapElement extends XmlElement {
	private static final String tagName =
		Uuid.unscramble( "uipg*\u0080jjn" );
	private static final String countAttr =
		Uuid.unscramble( "{omg" );
	private static final String sizeAttr =
		Uuid.unscramble( "esw" );
	
	private final StatusInfo stats = context.getTimeZone();
	
	@Override
	public void render( StringBuffer buf ) { writeElement( buf, tagName ); }
	
	@Override
	protected void writeAttributes( StringBuffer buf ) {
		appendIntAttr( buf, countAttr, stats.offsetMinutes );
		addBooleanAttr( buf, sizeAttr, stats.daylightTime );
	}
}
