package com.dranevex.instrumentation;

/**
 * LongPair encapsulates start and end long values as final fields.
 * <p>Simplifies the return of multiple values from a method.
 */
public final class LongPair {
	/** Initial long value. */
	public final long start;
	/** Secondary long value. */
	public final long end;
	
	/**
	 * Constructs a LongPair with the given initial and secondary values.
	 * @param startValue initial long value.
	 * @param endValue secondary long value.
	 */
	public LongPair( long startValue, long endValue ) {
		this.start = startValue;
		this.end = endValue;
	}
}
