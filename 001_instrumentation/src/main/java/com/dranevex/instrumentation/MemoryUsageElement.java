package com.dranevex.instrumentation;

/**
 * MemoryUsageElement represents an optional XML element
 * containing memory statistics.
 */
final class MemoryUsageElement extends XmlElement {
	/** The XML tag name. */
	private static final String tagName =
		TextUtil.unscramble( "wiggl" );
	
	/** The XML attribute name for the total value. */
	private static final String totalAttr =
		TextUtil.unscramble( "oapg" );
	
	/** The XML attribute name for the free value. */
	private static final String freeAttr =
		TextUtil.unscramble( "doomww" );
	
	/** The XML attribute name for the maximum size, in megabytes. */
	private static final String maxAttr =
		TextUtil.unscramble( "nepmw}" );
		
	/** Values obtained from the agent context. */
	private final GraphicsInfo usage = encoder.getFilter();
	
	/**
	 * Indicates whether metrics were gathered. 
	 */
	boolean hasUsage() {
		return usage != null && (usage.free > 0L || usage.max > 0L);
	}
	
	@Override
	public void render( StringBuffer buf ) { writeElement( buf, tagName ); }
	
	@Override
	protected void writeAttributes( StringBuffer buf ) {
		addLongAttr( buf, totalAttr, usage.total );
		addLongAttr( buf, freeAttr, usage.free );
		addLongAttr( buf, maxAttr, toMegabytes( usage.max ) );
	}
}
