package com.dranevex.instrumentation;

/**
 * BlockEngine names the block cipher algorithm (AES).
 */
public class BlockEngine {
	final String algorithm = "AES";
}
