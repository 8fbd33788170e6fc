package com.raldaro.toadext.oracle.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MForeignKey;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.MSchema;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.TestPlatform;
import com.raldaro.toadext.oracle.models.MOraPackage;
import com.raldaro.toadext.oracle.models.MOraSequence;
import com.raldaro.toadext.oracle.models.MOraTable;
import com.raldaro.toadext.oracle.models.MOraTrigger;
import com.raldaro.toadext.oracle.models.MOraView;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.services.impl.ConnectionService;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.sql.dataset.DatasetColumn;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OracleConnectionTest {

	private static final String SID = "T" + ProcessHandle.current().pid();

	private static MConnection cn;

	@BeforeAll
	static void logon() throws Exception {
		TestPlatform.registry();
		cn = newConnection("tiger");
		IConnectionService service = new ConnectionService(Collections.<IConnectionStore>emptyList());
		service.addConnection(cn);
		cn.logon();

		SqlScript ddl = new SqlScript();
		ddl.append("CREATE TABLE DEPT (DEPTNO NUMBER(2) PRIMARY KEY, DNAME VARCHAR2(14))");
		ddl.append("COMMENT ON TABLE DEPT IS 'Departments'");
		ddl.append("CREATE VIEW DEPT_V AS SELECT DEPTNO, DNAME FROM DEPT");
		ddl.append("CREATE MATERIALIZED VIEW DEPT_MV AS SELECT DEPTNO FROM DEPT");
		ddl.append("CREATE SEQUENCE DEPT_SEQ START WITH 10 INCREMENT BY 10");
		ddl.append("CREATE CLUSTER EMP_CL (DEPTNO NUMBER(2))");
		ddl.append("CREATE PROCEDURE RAISE_SAL AS BEGIN NULL; END;");
		ddl.append("CREATE PROCEDURE BROKEN AS BEGIN NULL;");
		ddl.append("CREATE FUNCTION DEPT_COUNT RETURN NUMBER AS BEGIN RETURN 0; END;");
		ddl.append("CREATE PACKAGE EMP_PKG AS PROCEDURE HIRE; END;");
		ddl.append("CREATE PACKAGE BODY EMP_PKG AS PROCEDURE HIRE IS BEGIN NULL; END; END;");
		ddl.append("CREATE TYPE ADDRESS_T AS OBJECT (CITY VARCHAR2(30))");
		ddl.append("CREATE JAVA SOURCE NAMED \"Hello\" AS public class Hello { }");
		ddl.append("CREATE TRIGGER DEPT_TRG BEFORE INSERT ON DEPT FOR EACH ROW BEGIN NULL; END;");
		ddl.append("CREATE DATABASE LINK REMOTE CONNECT TO SCOTT IDENTIFIED BY tiger USING 'remote'");
		ddl.append("CREATE PUBLIC DATABASE LINK PUBREMOTE USING 'pubremote'");
		ddl.append("CREATE SYNONYM DEPT_S FOR DEPT");
		ddl.append("CREATE PUBLIC SYNONYM DEPT_PS FOR SCOTT.DEPT");
		cn.getUserSqlExecutor().execute(ddl);
	}

	@AfterAll
	static void logoff() {
		if (cn != null) {
			cn.logoff();
		}
	}

	private static MConnection newConnection(String password) throws Exception {
		IDatabaseAdapter adapter = DatabaseAdapterRegistry.getAdapterById("oracle");
		MConnection connection = new MConnection(adapter, null, null, Origin.DEFAULT);
		OracleConnectionProperties props = new OracleConnectionProperties(connection.getProperties());
		props.setHost("localhost");
		props.setPort(1521);
		props.setSID(SID);
		props.setServiceName(true);
		connection.setUserName("scott");
		connection.setPassword(password);
		connection.setDisplayName("scott@" + SID);
		return connection;
	}

	private static List<String> names(IModelCollection<? extends IModel> collection) {
		List<String> names = new ArrayList<String>();
		for (IModel model : collection) {
			names.add(((INamedModel) model).getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	void logsOnAndLoadsEveryCollectionOfTheSchema() {
		assertTrue(cn.isLoggedOn());
		MSchema schema = (MSchema) cn.getDefaultSchema();
		assertEquals("SCOTT", schema.getName());

		assertEquals(List.of("DEPT"), names(schema.getTables()));
		assertEquals(List.of("DEPT_V"), names(schema.getViews()));
		assertEquals(List.of("DEPT_MV"), names(schema.getSnapshots()));
		assertEquals(List.of("DEPT_SEQ"), names(schema.getSequences()));
		assertEquals(List.of("BROKEN", "RAISE_SAL"), names(schema.getProcedures()));
		assertEquals(List.of("DEPT_COUNT"), names(schema.getFunctions()));
		assertEquals(List.of("EMP_PKG"), names(schema.getPackages()));
		assertEquals(List.of("ADDRESS_T"), names(schema.getTypes()));
		assertEquals(List.of("Hello"), names(schema.getJavaSources()));
		assertEquals(List.of("DEPT_TRG"), names(schema.getTriggers()));
		assertEquals(List.of("REMOTE"), names(schema.getDatabaseLinks()));
		assertEquals(List.of("EMP_CL"), names(schema.getClusters()));
		assertEquals(List.of("BROKEN"), names(schema.getInvalidObjects()));
		assertEquals(List.of("PUBREMOTE"), names(cn.getPublicDatabaseLinks()));
		assertTrue(names(cn.getPublicSynonyms()).contains("DEPT_PS"));
		assertEquals(List.of("DEPT_S"), names(cn.getUser().getSynonyms()));

		MOraTable dept = (MOraTable) schema.getTable("DEPT");
		assertEquals("Departments", dept.getComment());
		assertEquals(2, dept.getColumns().size());
		assertTrue(schema.getProcedure("RAISE_SAL").isValid());
		assertEquals(10, ((MOraSequence) schema.getSequence("DEPT_SEQ")).getIncrementBy());
		assertNotNull(((MOraPackage) schema.getPackage("EMP_PKG")).getBody());
		MOraTrigger trigger = (MOraTrigger) schema.getTriggers().get("DEPT_TRG");
		assertEquals(IMTrigger.BaseObjectTypes.TABLE, trigger.getBaseObjectType());
		assertTrue(trigger.isEnabled());
		assertEquals("remote", schema.getDatabaseLink("REMOTE").getHost());
	}

	@Test
	void sourcesAndScriptsComeFromTheDictionary() {
		IMSchema schema = cn.getDefaultSchema();
		MOraView view = (MOraView) schema.getView("DEPT_V");
		SqlScript script = new SqlScript();
		script.addOption(new SqlScriptOption("create", "", true));
		assertTrue(view.makeScript(script).getSource().toUpperCase().matches("(?s)CREATE OR REPLACE VIEW DEPT_V AS\\s+SELECT .*DEPT.*"));

		MOraTrigger trigger = (MOraTrigger) schema.getTriggers().get("DEPT_TRG");
		assertTrue(trigger.getSource().toUpperCase().startsWith("CREATE OR REPLACE TRIGGER DEPT_TRG"));

		String table = ((MOraTable) schema.getTable("DEPT")).makeScript(new SqlScript()).getSource();
		assertTrue(table.startsWith("create table dept"), table);
		assertTrue(table.contains("dname"), table);

		String sequence = ((MOraSequence) schema.getSequence("DEPT_SEQ")).makeScript(new SqlScript()).getSource();
		assertTrue(sequence.contains("increment by 10"), sequence);

		assertFalse(schema.getProcedures().get("BROKEN").getCompileErrors().isEmpty());
	}

	@Test
	void logsOnThroughTheConnectDescriptorOfTheOracleClientTab() throws Exception {
		MConnection client = newConnection("tiger");
		OracleConnectionProperties props = new OracleConnectionProperties(client.getProperties());
		props.setCustomJdbcConnectString("jdbc:oracle:oci:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SID=" + SID + ")))");
		props.setSID("");
		props.setServiceName(false);
		props.setHost("");
		client.logon();
		assertTrue(client.isLoggedOn());
		client.logoff();
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception {
		MConnection wrong = newConnection("wrong");
		SqlExecutionException e = assertThrows(SqlExecutionException.class, wrong::logon);
		assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
		assertFalse(wrong.isLoggedOn());
	}

	@Test
	void aRefreshedConstraintScriptsEachColumnOnce() throws Exception {
		SqlScript ddl = new SqlScript();
		ddl.append("CREATE TABLE EMP_FK (EMPNO NUMBER(4) PRIMARY KEY, DEPTNO NUMBER(2) CONSTRAINT EMP_FK_DEPT REFERENCES DEPT)");
		ddl.append("ALTER TABLE EMP_FK DISABLE CONSTRAINT EMP_FK_DEPT");
		cn.getUserSqlExecutor().execute(ddl);
		MConnection other = newConnection("tiger");
		other.logon();
		try {
			MOraTable table = (MOraTable) other.getDefaultSchema().getTable("EMP_FK");
			MForeignKey fk = (MForeignKey) table.getConstraints().get("EMP_FK_DEPT");
			fk.refresh();
			table.getPrimaryKey().refresh();

			assertEquals(1, fk.getRelations().size());
			assertEquals(1, table.getPrimaryKey().getColumns().size());
			String script = fk.makeScript(new SqlScript()).getSource();
			assertTrue(script.endsWith("\n  disable;"), script);
		} finally {
			other.logoff();
			SqlScript drop = new SqlScript();
			drop.append("DROP TABLE EMP_FK");
			cn.getUserSqlExecutor().execute(drop);
		}
	}

	@Test
	void aLongNumberKeepsAllItsDigits() throws Exception {
		Object value = new OracleSqlValueParser().parse(new DatasetColumn("N", Types.NUMERIC, 20, 0, true), "12345678901234567890");
		assertEquals(new BigDecimal("12345678901234567890"), value);
	}
}
