package com.raldaro.toadext.core.parser;

/**
 * This is a contract for stored procedures and functions.
 */
public interface IStoredProcedure extends INamedUnit {

    /**
     * Returns the body of this stored procedure.
     * 
     * @return an IPlSqlBlock contract or <code>null</code> if body could
     *         not have been detected; the body is the block after IS/AS
     *         included to END statement
     */
    IPlSqlBlock getBody();

}
