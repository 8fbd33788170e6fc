package com.raldaro.toadext.qp5.internal;

/**
 * Initializer class. This class is intended for internal
 * uses.
 * @see QP5J
 */
public class QP5Initializer {
	
	/**
	 * Gets if QP5 library is ready to use.
	 * @return <code>true</code> if QP5 is ready to use.
	 */
	public static boolean isQP5Ready() {
		// False until initQP5(true) has been called.
		return QP5J.isReady();
	}
	
	
	/**
	 * Initializes the QP5J class. This method 
	 * must be called before any function.
	 * @param ready <code>true</code> if native
	 * libraries have been bound.
	 */
	public static void initQP5(boolean ready) {
		// Only the first call has any effect. Later calls are ignored.
		QP5J.init(ready);
	}

}
