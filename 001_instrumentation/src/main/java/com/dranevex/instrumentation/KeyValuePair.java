package com.dranevex.instrumentation;

/**
 * KeyValuePair encapsulates a property key and a value as final fields.
 * <p>Simplifies the return of multiple values from a method.
 */
public final class KeyValuePair {
	/** Property key. */
	public final String key;
	/** Property value. */
	public final String value;
	
	/**
	 * Constructs a KeyValuePair with the given key and value.
	 * @param keyValue string value for the key.
	 * @param dataValue string value for the key's value.
	 */
	public KeyValuePair(
		String keyValue, String dataValue ) {
		this.key = keyValue;
		this.value = dataValue;
	}
}
