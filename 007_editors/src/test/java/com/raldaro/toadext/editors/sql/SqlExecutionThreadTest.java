package com.raldaro.toadext.editors.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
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
        for (String ddl : new String[] { "CREATE TABLE WS_EMP (EMPNO NUMBER(4), ENAME VARCHAR2(10))",
            "CREATE TABLE WS_DEPT (DEPTNO NUMBER(4) PRIMARY KEY, DNAME VARCHAR2(14))",
            "CREATE TABLE PLAN_TABLE (STATEMENT_ID VARCHAR2(30), TIMESTAMP DATE, OPERATION VARCHAR2(30), OPTIONS VARCHAR2(255),"
                + " OBJECT_NODE VARCHAR2(128), OBJECT_OWNER VARCHAR2(30), OBJECT_NAME VARCHAR2(30), OPTIMIZER VARCHAR2(255), ID NUMBER,"
                + " PARENT_ID NUMBER, POSITION NUMBER, COST NUMBER, CARDINALITY NUMBER, BYTES NUMBER, ACCESS_PREDICATES VARCHAR2(4000),"
                + " FILTER_PREDICATES VARCHAR2(4000))",
            "CREATE TABLE PLSQL_PROFILER_RUNS (RUNID NUMBER PRIMARY KEY, RELATED_RUN NUMBER, RUN_OWNER VARCHAR2(128), RUN_DATE DATE,"
                + " RUN_COMMENT VARCHAR2(2047), RUN_TOTAL_TIME NUMBER, RUN_SYSTEM_INFO VARCHAR2(2047), RUN_COMMENT1 VARCHAR2(2047))",
            "CREATE TABLE PLSQL_PROFILER_UNITS (RUNID NUMBER REFERENCES PLSQL_PROFILER_RUNS, UNIT_NUMBER NUMBER, UNIT_TYPE VARCHAR2(128),"
                + " UNIT_OWNER VARCHAR2(128), UNIT_NAME VARCHAR2(128), UNIT_TIMESTAMP DATE, TOTAL_TIME NUMBER DEFAULT 0 NOT NULL,"
                + " PRIMARY KEY (RUNID, UNIT_NUMBER))",
            "CREATE TABLE PLSQL_PROFILER_DATA (RUNID NUMBER, UNIT_NUMBER NUMBER, LINE# NUMBER NOT NULL, TOTAL_OCCUR NUMBER, TOTAL_TIME NUMBER,"
                + " MIN_TIME NUMBER, MAX_TIME NUMBER, PRIMARY KEY (RUNID, UNIT_NUMBER, LINE#),"
                + " FOREIGN KEY (RUNID, UNIT_NUMBER) REFERENCES PLSQL_PROFILER_UNITS)",
            "CREATE SEQUENCE PLSQL_PROFILER_RUNNUMBER START WITH 1 NOCACHE" }) {
            run(ddl);
        }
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

    @Test
    void explainPlanShowsTheJoinAsATree() throws Exception {
        String id = "toadext_" + System.currentTimeMillis();
        assertTrue(SqlRunnable.run(cn.getSqlExecutor(), new SqlCommand("EXPLAIN PLAN SET STATEMENT_ID='" + id + "' INTO PLAN_TABLE FOR\n"
            + "SELECT E.ENAME, D.DNAME FROM WS_EMP E, WS_DEPT D WHERE D.DEPTNO = E.EMPNO")));
        Shell shell = new Shell(Display.getDefault());
        try {
            ExplainPlanViewer viewer = new ExplainPlanViewer(shell);
            viewer.setConnection(cn);
            viewer.setInput(id);
            TreeItem statement = viewer.getTree().getItem(0);
            assertEquals("SELECT STATEMENT", statement.getText(0));
            List<String> tables = new ArrayList<String>();
            for (TreeItem access : statement.getItems()) {
                tables.add(access.getText(0) + " " + access.getText(1));
            }
            assertEquals(Arrays.asList("TABLE ACCESS FULL WS_EMP", "TABLE ACCESS BY INDEX ROWID WS_DEPT"), tables);
            assertEquals("INDEX UNIQUE SCAN", statement.getItem(1).getItem(0).getText(0));
        } finally {
            shell.dispose();
        }
    }

    @Test
    void profilerRecordsTheBlockRunWhileItIsOn() throws Exception {
        assertNotNull(cn.findModel(new OraUtil.OraName("DBMS_PROFILER"), true, IMPackage.class));
        ISqlExecutor executor = cn.getUserSqlExecutor();
        int[] runId = new int[1];
        SqlCommand start = new SqlCommand("begin dbms_profiler.start_profiler(sysdate,'',?); end;", "", new Object[0]) {
            @Override
            protected void bindParameters(PreparedStatement pstmt) throws SQLException {
                ((CallableStatement) pstmt).registerOutParameter(1, Types.INTEGER);
            }
        };
        start.addSqlExecutionListener(new SqlExecutionAdapter() {
            @Override
            protected void afterExecute(SqlExecutionEvent event) {
                try {
                    runId[0] = ((CallableStatement) event.getSqlCommand().getStatement()).getInt(1);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertTrue(SqlRunnable.run(executor, start));
        run("BEGIN\n  DELETE FROM WS_EMP WHERE EMPNO = 0;\nEND;");
        assertTrue(SqlRunnable.run(executor, new SqlCommand("begin dbms_profiler.stop_profiler(); end;", "")));

        Field overview = ProfilerResultViewer.class.getDeclaredField("OVERVIEW");
        overview.setAccessible(true);
        IDataset units = SqlRunnable.fetch(executor, new SqlCommand((String) overview.get(null), new Object[] { runId[0] }));
        assertTrue(units.next());
        assertEquals("ANONYMOUS BLOCK", units.getString("UNIT_TYPE"));
        assertTrue(((BigDecimal) units.get("TOTAL_TIME")).signum() > 0);
    }
}
