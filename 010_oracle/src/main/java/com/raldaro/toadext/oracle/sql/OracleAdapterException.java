package com.raldaro.toadext.oracle.sql;

/**
 * This unchecked wrapper lets reflective and driver failures cross methods that declare no
 * exceptions.
 */
public class OracleAdapterException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a new <code>OracleAdapterException</code> object.
   * 
   * @param cause
   */
  public OracleAdapterException(Throwable cause) {
    super(cause);
  }
}
