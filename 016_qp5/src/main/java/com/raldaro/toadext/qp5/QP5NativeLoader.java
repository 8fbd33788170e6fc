package com.raldaro.toadext.qp5;

/**
 * Utility interface to load shared libraries from different sources.
 */
public interface QP5NativeLoader {
	/**
	 * Binds the QP5 shared libraries. 
	 * @return the bound state. <code>true</code> if 
	 * libraries has been bound.
	 */
	public boolean load();
}
