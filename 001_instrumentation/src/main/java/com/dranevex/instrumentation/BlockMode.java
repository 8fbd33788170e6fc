package com.dranevex.instrumentation;

/**
 * BlockMode chains the blocks of an engine (cipher block chaining).
 */
public class BlockMode {
	final BlockEngine engine;
	final String mode = "CBC";

	public BlockMode( BlockEngine blockEngine ) {
		this.engine = blockEngine;
	}
}
