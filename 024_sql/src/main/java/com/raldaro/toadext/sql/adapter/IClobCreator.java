/*
 * Creates a temporary Clob holding the given text, and frees such a Clob again.
 */
package com.raldaro.toadext.sql.adapter;

import java.sql.Clob;
import java.sql.SQLException;

public interface IClobCreator {

    Clob createTemporaryClob(String text) throws SQLException;

    void freeTemporaryClob(Clob temp) throws SQLException;
}
