package com.raldaro.toadext.editors.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlScript;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlExecutionThreadTest {

    private static MConnection cn;

    @BeforeAll
    static void logon() throws Exception {
        cn = Standin.logon("WORKSHEET");
        cn.getUserSqlExecutor().setRunner((executor, runnable) -> {
            try {
                runnable.run(executor);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        run("CREATE TABLE WS_EMP (EMPNO NUMBER(4), ENAME VARCHAR2(10))");
    }

    @AfterAll
    static void logoff() {
        cn.logoff();
    }

    private static final class Outcome extends SqlExecutionAdapter {
        final List<String> rows = new ArrayList<String>();
        int updateCount = -2;
        String error;

        @Override
        protected void afterExecute(SqlExecutionEvent event) {
            try {
                Statement statement = event.getSqlCommand().getStatement();
                updateCount = statement.getUpdateCount();
                if (updateCount == -1) {
                    ResultSet rs = statement.getResultSet();
                    while (rs.next()) {
                        rows.add(rs.getString(1));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onExecutionException(SqlExecutionEvent event) {
            error = event.getSqlCommand().getException().getMessage();
        }
    }

    private static List<Outcome> run(String... sources) throws InterruptedException {
        SqlScript script = new SqlScript();
        List<Outcome> outcomes = new ArrayList<Outcome>();
        for (String source : sources) {
            SqlCommand command = new SqlCommand(source, ";");
            command.setLogLevel(ISqlCommand.LogLevel.USER);
            Outcome outcome = new Outcome();
            command.addSqlExecutionListener(outcome);
            outcomes.add(outcome);
            script.append(command);
        }
        SqlExecutionThread thread = new SqlExecutionThread(cn.getUserSqlExecutor(), script, null);
        thread.start();
        thread.join(60000);
        assertFalse(thread.isAlive());
        return outcomes;
    }

    @Test
    void runsDmlAndQuery() throws Exception {
        List<Outcome> outcomes = run("INSERT INTO WS_EMP VALUES (7839, 'KING')", "INSERT INTO WS_EMP VALUES (7369, 'SMITH')",
            "UPDATE WS_EMP SET ENAME = LOWER(ENAME)", "SELECT ENAME FROM WS_EMP ORDER BY EMPNO");

        assertEquals(1, outcomes.get(0).updateCount);
        assertEquals(2, outcomes.get(2).updateCount);
        assertEquals(Arrays.asList("smith", "king"), outcomes.get(3).rows);
    }

    @Test
    void failingStatementStopsTheRun() throws Exception {
        List<Outcome> outcomes = run("SELECT * FROM NO_SUCH_TABLE", "DELETE FROM WS_EMP");

        assertTrue(outcomes.get(0).error.contains("ORA-00942"), outcomes.get(0).error);
        assertEquals(-2, outcomes.get(1).updateCount);
    }
}
