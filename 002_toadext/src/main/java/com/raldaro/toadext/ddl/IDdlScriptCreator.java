/*
 * Contract for objects that write the DDL of one model object into a SqlScript.
 */
package com.raldaro.toadext.ddl;

import com.raldaro.toadext.sql.SqlScript;

public interface IDdlScriptCreator {
    void appendToScript(SqlScript script);
}
