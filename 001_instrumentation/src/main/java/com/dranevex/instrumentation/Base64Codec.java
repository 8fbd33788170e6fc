package com.dranevex.instrumentation;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64Codec decodes base64 text, skipping line breaks and other non-alphabet characters.
 */
public final class Base64Codec {

	private Base64Codec() {
	}

	public static byte[] decode( String text ) throws IOException {
		if (text == null) {
			throw new IOException();
		}
		return Base64.getMimeDecoder().decode( text );
	}
}
