package com.dranevex.instrumentation;

/**
 * Padding names the block padding scheme (PKCS#7, called PKCS5Padding by the JCE).
 */
public class Padding {
	final String scheme = "PKCS5Padding";
}
