/*
 * Unchecked wrapper for failures while running the registry query command, keeping the cause.
 */
package com.raldaro.toadext.oracle.reg;

public class WinRegistryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WinRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
