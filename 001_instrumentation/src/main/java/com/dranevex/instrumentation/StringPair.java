package com.dranevex.instrumentation;

/**
 * StringPair encapsulates two Strings as public final values.
 * <p>Simplifies the return of multiple values from a method.
 */
public final class StringPair {
	/** Initial String value. */
	public final String first;
	/** Secondary String value. */
	public final String second;
	
	/**
	 * Constructs a StringPair with two String values.
	 * @param firstValue initial String value for this object.
	 * @param secondValue secondary String value.
	 */
	public StringPair(
		String firstValue, String secondValue ) {
		this.first = firstValue;
		this.second = secondValue;
	}
}
