package com.raldaro.toadext.explorer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Schema Browser's object actions run on objects of the Oracle stand-in; their effect is read back from it.
 */
class ExplorerActionsTest {

    private static MConnection cn;
    private static IMSchema schema;

    @BeforeAll
    static void logon() throws Exception {
        cn = Standin.logon("A" + ProcessHandle.current().pid());
        SqlScript ddl = new SqlScript();
        ddl.append("CREATE TABLE EMP (EMPNO NUMBER(4) PRIMARY KEY, ENAME VARCHAR2(10))");
        ddl.append("INSERT INTO EMP VALUES (7369, 'SMITH')");
        ddl.append("CREATE TABLE DEPT (DEPTNO NUMBER(2))");
        ddl.append("CREATE VIEW EMP_V AS SELECT ENAME FROM EMP");
        ddl.append("CREATE TRIGGER EMP_TRG BEFORE INSERT ON EMP FOR EACH ROW BEGIN NULL; END;");
        ddl.append("CREATE PROCEDURE HIRE AS BEGIN NULL; END;");
        ddl.append("CREATE PROCEDURE FIRE AS BEGIN NULL; END;");
        cn.getUserSqlExecutor().execute(ddl);
        schema = cn.getCurrentSchema();
    }

    @AfterAll
    static void logoff() {
        cn.logoff();
    }

    private static IAction select(ToadextActionDelegate delegate, Object selected) {
        IAction action = new Action() {
        };
        delegate.selectionChanged(action, new StructuredSelection(selected));
        assertTrue(action.isEnabled());
        return action;
    }

    private static void joinJobs() throws InterruptedException {
        Job.getJobManager().join(null, null);
    }

    @Test
    void compileDebugAndCompileSetAndClearTheDebugInformation() throws Exception {
        ICompilableDBO hire = (ICompilableDBO) schema.getProcedure("HIRE");
        CompileDebugAction compileDebug = new CompileDebugAction();
        compileDebug.doRun(select(compileDebug, hire));
        joinJobs();
        assertTrue(hire.isCompiledWithDebug());
        CompileAction compile = new CompileAction();
        compile.doRun(select(compile, hire));
        joinJobs();
        assertFalse(hire.isCompiledWithDebug());
        assertTrue(hire.isValid());
    }

    @Test
    void dropRemovesTheObject() throws Exception {
        DropAction<?> drop = new DropAction<>();
        drop.doRun(select(drop, schema.getProcedure("FIRE")));
        schema.getProcedures().reload(true);
        assertNull(schema.getProcedure("FIRE"));
    }

    @Test
    void truncateEmptiesTheTable() throws Exception {
        TruncateTableAction truncate = new TruncateTableAction();
        truncate.doRun(select(truncate, schema.getTable("EMP")));
        IDataset rows = SqlRunnable.fetch(cn.getUserSqlExecutor(), new SqlCommand("SELECT COUNT(*) FROM EMP"));
        rows.next();
        assertEquals(0, rows.getInt(0));
    }

    @Test
    void disableAndEnableSwitchTheTrigger() throws Exception {
        IMTrigger trigger = schema.getTriggers().get("EMP_TRG");
        DisableTriggerAction disable = new DisableTriggerAction();
        disable.doRun(select(disable, trigger));
        joinJobs();
        assertFalse(trigger.isEnabled());
        EnableTriggerAction enable = new EnableTriggerAction();
        enable.doRun(select(enable, trigger));
        joinJobs();
        assertTrue(trigger.isEnabled());
    }

    @Test
    void renameGivesTheStatementThatRenamesTheObject() throws Exception {
        RenameAction rename = new RenameAction();
        select(rename, schema.getTable("DEPT"));
        assertTrue(SqlRunnable.run(cn.getSqlExecutor(), rename.rename("DEPARTMENTS")));
        schema.getTables().reload(true);
        assertNotNull(schema.getTable("DEPARTMENTS"));
        assertNull(schema.getTable("DEPT"));
    }

    @Test
    void renameOfAViewRenamesItThroughItsModel() throws Exception {
        RenameAction rename = new RenameAction();
        select(rename, schema.getView("EMP_V"));
        assertTrue(SqlRunnable.run(cn.getSqlExecutor(), rename.rename("EMPLOYEES_V")));
        schema.getViews().reload(true);
        assertNotNull(schema.getView("EMPLOYEES_V"));
        assertNull(schema.getView("EMP_V"));
    }

    @Test
    void refreshReloadsTheCollectionOfThePart() throws Exception {
        IModelCollection<?> sequences = schema.getSequences();
        sequences.size();
        SqlRunnable.run(cn.getUserSqlExecutor(), new SqlCommand("CREATE SEQUENCE EMP_SEQ"));
        RefreshCollectionAction refresh = new RefreshCollectionAction();
        refresh.init((IViewPart) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewPart.class },
            (proxy, method, args) -> method.getName().equals("getAdapter") ? sequences : null));
        refresh.doRun(select(refresh, schema));
        assertNotNull(sequences.get("EMP_SEQ"));
    }
}
