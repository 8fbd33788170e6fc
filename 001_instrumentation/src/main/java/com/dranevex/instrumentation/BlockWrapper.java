package com.dranevex.instrumentation;

/**
 * BlockWrapper combines inner cipher parameters with a copy of a byte array,
 * such as an initialization vector.
 */
public class BlockWrapper implements CipherParams {
	/** Data associated with this object. */
	private byte[] data;
	/** Wrapped inner parameters. */
	private CipherParams inner;

	/**
	 * Constructs a BlockWrapper with the given inner parameters and data array.
	 */
	public BlockWrapper( CipherParams inner,
		byte[] source ) {
		this( inner, source, 0, source.length );
	}
	
	/**
	 * Constructs a BlockWrapper copying the given range of the data array.
	 */
	public BlockWrapper( CipherParams inner,
		byte[] source, int offset, int length ) {
		this.data = new byte[ length ];
		this.inner = inner;
		System.arraycopy( source, offset, data, 0, length );
	}
	
	/**
	 * Returns the data associated with this object.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Returns the inner parameters of this object.
	 */
	public CipherParams getInner() {
		return inner;
	}
}
