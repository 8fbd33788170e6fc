/*
 * A checked exception that only wraps the cause of a dataset conversion failure.
 */
package com.raldaro.toadext.sql.dataset;

public class DatasetConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatasetConversionException(final Throwable cause) {
        super(cause);
    }
}
