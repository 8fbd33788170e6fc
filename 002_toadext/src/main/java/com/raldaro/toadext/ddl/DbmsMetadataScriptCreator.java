/*
 * Gets the DDL of one stored database object by running an anonymous PL/SQL block that calls
 * DBMS_METADATA.GET_DDL, then tidies the returned text and appends it to the script as a new
 * command. The block is built here, its four binds are filled by the anonymous SqlCommand, and the
 * result is read in an execution listener once the statement has run on the connection's executor.
 * Nothing is appended when the returned CLOB is null.
 */
package com.raldaro.toadext.ddl;

import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.eclipse.jface.util.SafeRunnable;

/**
 * Script creator using DBMS_METADATA package
 *
 */
public class DbmsMetadataScriptCreator implements IDdlScriptCreator {

    private final IStoredDBO dbo;

    public DbmsMetadataScriptCreator(IStoredDBO dbo) {
        this.dbo = dbo;
    }

    @Override
    public void appendToScript(final SqlScript script) {
        // bind variables: 1 result, 2 type, 3 name, 4 schema
        ISqlExecutor sqlExecutor = dbo.getConnection().getSqlExecutor();
        StringBuilder source = new StringBuilder();
        source.append("begin\n");
        source.append("  ?:=dbms_metadata.get_ddl(?,?,?);");
        source.append("end;");
        SqlCommand sqlCommand = new SqlCommand(source, ""){
            @Override
            protected void bindParameters(PreparedStatement statement) throws SQLException {
                CallableStatement cs = (CallableStatement)statement;
                // The out parameter is registered as a CLOB before execution so the listener can
                // read it later with getClob(1).
                cs.registerOutParameter(1, Types.CLOB);
                cs.setString(2, dbo.getType().getName());
                cs.setString(3, dbo.getName());
                cs.setString(4, dbo.getSchema().getName());
            }
        };
        sqlCommand.addSqlExecutionListener(new SqlExecutionAdapter(){
            // Wrapping the work in SafeRunnable.run sends any exception thrown while reading the
            // CLOB to SafeRunnable's handling instead of letting it leave the listener.
            @Override
            protected void afterExecute(final SqlExecutionEvent event) {
                // pass the results back to the script
                SafeRunnable.run(new SafeRunnable(){
                    public void run() throws Exception {
                        CallableStatement s = (CallableStatement)event.getSqlCommand().getStatement();
                        Clob clob = s.getClob(1);
                        if(clob != null) {
                            Reader rs = clob.getCharacterStream();
                            Reader in = new BufferedReader(rs);
                            StringBuilder tmp = new StringBuilder();
                            // Reads the CLOB one character at a time into tmp until the reader
                            // returns -1.
                            int read = in.read();
                            while(read != -1) {
                                tmp.append((char)read);
                                read = in.read();
                            }
                            in.close();
                            // After trimming, each semicolon is removed along with the whitespace
                            // around it, and a newline before a comma is dropped, so "A\n,B"
                            // becomes "A,B".
                            String str = tmp.toString().trim().replaceAll("\\s*;\\s*", "").replaceAll("\\n,", ",");
                            // drop quotes around names that don't need them
                            str = normalizeNames(str, script.isOptionSelected("uppercase"));
                            script.append(new SqlCommand(str));
                        }
                    }

                    private String normalizeNames(String source, boolean forceUpperCase) {
                        SqlSourceBuilder sb = new SqlSourceBuilder(forceUpperCase);
                        // Splitting on double quotes puts quoted text at odd indexes: 'CREATE
                        // TABLE "HR"."EMP" (' gives "CREATE TABLE ", "HR", ".", "EMP", " (", so
                        // only indexes 1 and 3 are names. A name loses its quotes when
                        // OraUtil.isSimpleName accepts it and keeps them otherwise, and even-index
                        // text is copied unchanged.
                        String[] split = source.split("\"");
                        for (int i = 0; i < split.length; i++) {
                            final String name = split[i];
                            if(i % 2 != 0 && !OraUtil.isSimpleName(name)) {
                                sb.append("\"");
                                sb.append(name);
                                sb.append("\"");
                            } else {
                                sb.append(name);
                            }
                        }
                        return sb.toString();
                    }
                });
            }
        });
        // Runs the block on the connection's executor; the listener above adds the result to the
        // script after execution.
        SqlRunnable.run(sqlExecutor, sqlCommand);
    }
}
