package com.dranevex.instrumentation;

import java.security.SecureRandom;

public class RandomCipherWrapper implements CipherParams {
	private SecureRandom random;
	private CipherParams inner;

	public RandomCipherWrapper( CipherParams inner,
		SecureRandom random ) {

		this.random = random;
		this.inner = inner;
	}
	
	public RandomCipherWrapper( CipherParams inner ) {
		this( inner, new SecureRandom() );
	}
	
	public SecureRandom getRandom() {
		return random;
	}
	
	public CipherParams getInner() {
		return inner;
	}
}
