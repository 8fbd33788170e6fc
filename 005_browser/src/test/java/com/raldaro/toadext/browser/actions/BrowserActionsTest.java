package com.raldaro.toadext.browser.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.jobs.EnableConstraintJob;
import com.raldaro.toadext.jobs.EnableTriggerJob;
import com.raldaro.toadext.models.GrantType;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.MTable;
import com.raldaro.toadext.models.MTrigger;
import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statements of the Detail Browser's actions, run through the Oracle stand-in and read back through the model.
 */
class BrowserActionsTest {

    private static MConnection cn;
    private static IMTable table;

    @BeforeAll
    static void logon() throws Exception {
        cn = Standin.logon("B" + ProcessHandle.current().pid());

        SqlScript ddl = new SqlScript();
        ddl.append("CREATE TABLE EMP (EMPNO NUMBER(4) CONSTRAINT EMP_PK PRIMARY KEY, ENAME VARCHAR2(10))");
        ddl.append("CREATE INDEX EMP_NAME_IX ON EMP (ENAME)");
        ddl.append("CREATE TRIGGER EMP_TRG BEFORE INSERT ON EMP FOR EACH ROW BEGIN NULL; END;");
        ddl.append("CREATE USER ALLEN IDENTIFIED BY allen");
        ddl.append("CREATE TABLE DEPT (DEPTNO NUMBER(2) CONSTRAINT DEPT_CK CHECK (DEPTNO > 0), DNAME VARCHAR2(14), LOC VARCHAR2(13))");
        ddl.append("CREATE INDEX DEPT_LOC_IX ON DEPT (LOC)");
        ddl.append("CREATE SYNONYM DEPT_S FOR DEPT");
        cn.getUserSqlExecutor().execute(ddl);
        table = cn.getCurrentSchema().getTable("EMP");
    }

    @AfterAll
    static void logoff() {
        if (cn != null) {
            cn.logoff();
        }
    }

    @Test
    void renameColumnActionRenamesTheColumn() {
        RenameColumnAction action = new RenameColumnAction();
        action.table = table;
        action.column = table.getColumn("ENAME");
        action.renameTo("LAST_NAME");
        assertNotNull(table.getColumn("LAST_NAME"));
        assertNull(table.getColumn("ENAME"));
    }

    @Test
    void renameIndexActionRenamesTheIndex() {
        RenameIndexAction action = new RenameIndexAction();
        action.index = table.getIndexes().get("SCOTT.EMP_NAME_IX");
        action.renameTo("EMP_NAME_IX2");
        assertNotNull(table.getIndexes().get("SCOTT.EMP_NAME_IX2"));
        assertNull(table.getIndexes().get("SCOTT.EMP_NAME_IX"));
    }

    @Test
    void renameConstraintActionRenamesTheConstraint() {
        RenameConstraintAction action = new RenameConstraintAction();
        action.constraint = table.getConstraints().get("EMP_PK");
        action.renameTo("EMP_KEY");
        assertNotNull(table.getConstraints().get("EMP_KEY"));
        assertNull(table.getConstraints().get("EMP_PK"));
    }

    @Test
    void renameTriggerActionRenamesTheTriggerAndTheTriggerIsDisabledAndEnabledAgain() throws Exception {
        RenameTriggerAction action = new RenameTriggerAction();
        action.trigger = (MTrigger) table.getTriggers().get("EMP_TRG");
        action.renameTo("EMP_BI");
        assertEquals("EMP_BI", action.trigger.getName());
        cn.getCurrentSchema().getTriggers().reload(false);
        assertNotNull(cn.getCurrentSchema().getTriggers().get("EMP_BI"));

        List<IMTrigger> triggers = List.of(action.trigger);
        EnableTriggerJob disable = new EnableTriggerJob(triggers, false);
        disable.schedule();
        disable.join();
        action.trigger.refresh();
        assertFalse(action.trigger.isEnabled());

        EnableTriggerJob enable = new EnableTriggerJob(triggers, true);
        enable.schedule();
        enable.join();
        action.trigger.refresh();
        assertTrue(action.trigger.isEnabled());
    }

    @Test
    void aGrantIsGivenAndRevoked() {
        MGrant grant = new MGrant(table, GrantType.SELECT);
        grant.setGrantee("ALLEN");
        assertTrue(grant.grant());
        table.getGrants().reload(true);
        assertEquals(1, table.getGrants().size());

        MGrant read = table.getGrants().get(0);
        assertEquals("ALLEN", read.getGrantee());
        assertTrue(read.revoke());
        table.getGrants().reload(true);
        assertEquals(0, table.getGrants().size());
    }

    @Test
    void aColumnAndAnIndexAreDropped() {
        IMTable dept = cn.getCurrentSchema().getTable("DEPT");
        assertTrue(dept.getIndexes().get("SCOTT.DEPT_LOC_IX").drop());
        assertTrue(SqlRunnable.run(cn.getUserSqlExecutor(), MTable.dropColumns(dept, List.of(dept.getColumn("DNAME")))));
        dept.refresh();
        assertNull(dept.getIndexes().get("SCOTT.DEPT_LOC_IX"));
        assertNull(dept.getColumn("DNAME"));
        assertNotNull(dept.getColumn("LOC"));
    }

    @Test
    void aConstraintIsDisabledAndEnabledAgain() throws Exception {
        MConstraint check = cn.getCurrentSchema().getTable("DEPT").getConstraints().get("DEPT_CK");
        EnableConstraintJob disable = new EnableConstraintJob(List.of(check), false);
        disable.schedule();
        disable.join();
        assertFalse(check.isEnabled());
        EnableConstraintJob enable = new EnableConstraintJob(List.of(check), true);
        enable.schedule();
        enable.join();
        assertTrue(check.isEnabled());
    }

    @Test
    void aSynonymIsDropped() {
        IMTable dept = cn.getCurrentSchema().getTable("DEPT");
        MSynonym synonym = dept.getSynonyms().get(0);
        assertEquals("DEPT_S", synonym.getName());
        assertTrue(synonym.drop());
        dept.getSynonyms().reload(true);
        assertEquals(0, dept.getSynonyms().size());
    }
}
