package com.dranevex.instrumentation;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * BufferedCipher runs a padded block cipher over the JCE.
 */
public class BufferedCipher {
	private final BlockMode mode;
	private final Padding padding;
	private Cipher cipher;

	public BufferedCipher( BlockMode blockMode, Padding blockPadding ) {
		this.mode = blockMode;
		this.padding = blockPadding;
	}

	public void init( boolean encrypt, CipherParams params )
		throws GeneralSecurityException {
		byte[] iv = null;
		if (params instanceof BlockWrapper) {
			iv = ((BlockWrapper) params).getData();
			params = ((BlockWrapper) params).getInner();
		}
		if (!(params instanceof KeyParam)) {
			throw new IllegalArgumentException();
		}
		String algorithm = mode.engine.algorithm;
		cipher = Cipher.getInstance( algorithm + '/' + mode.mode + '/' + padding.scheme );
		SecretKeySpec key = new SecretKeySpec( ((KeyParam) params).getKey(), algorithm );
		int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			cipher.init( opmode, key );
		} else {
			cipher.init( opmode, key, new IvParameterSpec( iv ) );
		}
	}

	public int outputSize( int length ) {
		return cipher.getOutputSize( length );
	}

	public int process( byte[] in, int inOffset, int length, byte[] out, int outOffset )
		throws GeneralSecurityException {
		return cipher.update( in, inOffset, length, out, outOffset );
	}

	public int finish( byte[] out, int outOffset )
		throws GeneralSecurityException {
		return cipher.doFinal( out, outOffset );
	}
}
