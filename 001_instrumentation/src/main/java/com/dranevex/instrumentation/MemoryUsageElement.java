package com.dranevex.instrumentation;

/**
 * MemoryUsageElement represents an optional XML element
 * containing memory statistics.
 */
final class MemoryUsageElement extends XmlElement {
	/** The XML tag name. */
	private static final String tagName =
		Uuid.unscramble( "wiggl" );
	
	/** The XML attribute name for the total value. */
	private static final String totalAttr =
		Uuid.unscramble( "oapg" );
	
	/** The XML attribute name for the free value. */
	private static final String freeAttr =
		Uuid.unscramble( "doomww" );
	
	/** The XML attribute name for the maximum size, in megabytes. */
	private static final String maxAttr =
		Uuid.unscramble( "nepmw}" );
		
	/** Values obtained from the agent context. */
	private final GraphicsInfo usage = context.getGraphicsInfo();
	
	/**
	 * Indicates whether metrics were gathered. 
	 */
	boolean hasUsage() {
		return usage != null && (usage.colors > 0L || usage.memory > 0L);
	}
	
	@Override
	public void render( StringBuffer buf ) { writeElement( buf, tagName ); }
	
	@Override
	protected void writeAttributes( StringBuffer buf ) {
		addStringAttr( buf, totalAttr, usage.name );
		addLongAttr( buf, freeAttr, usage.colors );
		addLongAttr( buf, maxAttr, toMegabytes( usage.memory ) );
	}
}
