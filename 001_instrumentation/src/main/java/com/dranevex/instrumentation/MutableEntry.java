package com.dranevex.instrumentation;

/**
 * MutableEntry represents a name-value pair with optional fields.
 * <p>The name and type are immutable, while the other values may be changed.
 */
public final class MutableEntry {
	/** Primary entry identifier. */
	public final String name;
	/** Type of the entry. */
	public final String type;
	/** Optional title of the entry. */
	public String title;
	/** Optional comment for the entry. */
	public String comment;
	/** Flag indicating whether the entry is selected. */
	public boolean selected;
	
	public MutableEntry( String entryName, String typeName ) {
		this.name = entryName;
		this.type = typeName;
	}
}
