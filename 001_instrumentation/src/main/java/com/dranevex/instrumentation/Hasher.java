/*
 * Turns a string into a digest using the algorithm named by the algorithm field. When that
 * algorithm is not available, the constructor logs the failure and hash returns the string's raw
 * bytes instead of a digest.
 */
package com.dranevex.instrumentation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hasher  {
    
    private static final String algorithm = Uuid.unscramble("");
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final MessageDigest digest;
    
    public Hasher(LogSink logger) {
        MessageDigest failover = null;
        try {
            failover = MessageDigest.getInstance(algorithm); // throws java.security.NoSuchAlgorithmException
        } catch (NoSuchAlgorithmException e) {
            logger.severe(e.toString());
        }
        digest = failover;
    }
    
    /**
     * Null or empty input returns the one shared zero-length array, so callers must not write into
     * it.
     */
    public byte[] hash(String name) {
        if (name == null || name.length() == 0) {
            return EMPTY_BYTES;
        }
        final byte[] bytes = name.getBytes(); // default charset should work here.
        if (digest == null) {
            return bytes;
        }
        byte[] result;
        // All callers share one MessageDigest, so reset, update and digest run under its lock to
        // keep concurrent hashes apart.
        synchronized (digest) {
            digest.reset();
            digest.update(bytes, 0, bytes.length);
            result = digest.digest();
        }
        return result;
    }

}
