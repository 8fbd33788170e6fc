package com.dranevex.instrumentation;

/**
 * HeapElement writes an element with the status values
 * obtained from the agent context.
 */
final class HeapElement extends XmlElement {
	private static final String tagName =
		TextUtil.unscramble( "uipg*\u0080jjn" );
	private static final String countAttr =
		TextUtil.unscramble( "{omg" );
	private static final String sizeAttr =
		TextUtil.unscramble( "esw" );
	
	private final StatusInfo stats = encoder.getStatus();
	
	@Override
	public void render( StringBuffer buf ) { writeElement( buf, tagName ); }
	
	@Override
	protected void writeAttributes( StringBuffer buf ) {
		appendIntAttr( buf, countAttr, stats.index );
		addBooleanAttr( buf, sizeAttr, stats.enabled );
	}
}
