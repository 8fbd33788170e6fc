package com.dranevex.instrumentation;

/**
 * KeyParam holds a copy of the raw key bytes of a cipher.
 */
public class KeyParam implements CipherParams {
	private final byte[] key;

	public KeyParam( byte[] keyBytes ) {
		this.key = (byte[]) keyBytes.clone();
	}

	public byte[] getKey() {
		return key;
	}
}
