package com.dranevex.instrumentation;

/**
 * Marker for the parameters a BufferedCipher is initialised with.
 */
public interface CipherParams {
}
