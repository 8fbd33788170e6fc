package com.raldaro.toadext.editors.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.core.parser.CreateStatement;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.util.Str;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StoreIntoDatabaseTest {

    private static MConnection cn;

    @BeforeAll
    static void logon() throws Exception {
        cn = Standin.logon("PLSQL");
    }

    @AfterAll
    static void logoff() {
        cn.logoff();
    }

    /** The statements of the buffer as "Store into database" runs them. */
    private static List<ICompilableDBO> store(String buffer) throws Exception {
        PlSqlParser parser = new PlSqlParser();
        parser.parse(buffer);
        List<ICompilableDBO> stored = new ArrayList<ICompilableDBO>();
        for (SqlStatement st : parser.getStatements()) {
            if (st instanceof CreateStatement) {
                String source = st.getSource().replace("\r", "");
                cn.getSqlExecutor().execute(new SqlCommand(Str.rtrim(source, "\t\n /"), ""));
                ICompilableDBO dbo = PlSqlParser.getDBOfromSource(cn, source);
                dbo.refresh();
                stored.add(dbo);
            }
        }
        return stored;
    }

    @Test
    void storedPackageOpensFromTheDatabase() throws Exception {
        List<ICompilableDBO> stored = store("CREATE OR REPLACE PACKAGE STORE_PKG AS\n  PROCEDURE HIRE;\nEND;\n/\n"
            + "CREATE OR REPLACE PACKAGE BODY STORE_PKG AS\n  PROCEDURE HIRE IS BEGIN NULL; END;\nEND;\n/\n");
        assertEquals(2, stored.size());
        assertTrue(stored.get(1).getCompileErrors().isEmpty());

        store("CREATE OR REPLACE PACKAGE STORE_PKG AS\n  PROCEDURE HIRE;\n  PROCEDURE FIRE;\nEND;\n/\n");
        try (InputStream in = new PlSqlEditorInput(stored.get(0)).getStorage().getContents()) {
            String text = new String(in.readAllBytes());
            assertTrue(text.contains("PROCEDURE FIRE"), text);
        }
    }

    @Test
    void brokenUnitIsStoredWithItsErrors() throws Exception {
        List<ICompilableDBO> stored = store("CREATE OR REPLACE PROCEDURE BROKEN_PRC AS\nBEGIN\n  NULL;\n/\n");
        assertFalse(stored.get(0).getCompileErrors().isEmpty());
    }
}
