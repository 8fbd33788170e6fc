package com.raldaro.toadext.project.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeployJobTest {

	private static Connection jdbc;

	@BeforeAll
	static void connect() throws Exception {
		URL jar = new File(System.getProperty("toadext.jdbc")).toURI().toURL();
		Driver driver = (Driver) new URLClassLoader(new URL[] { jar }).loadClass("oracle.jdbc.OracleDriver").getDeclaredConstructor().newInstance();
		Properties info = new Properties();
		info.setProperty("user", "scott");
		info.setProperty("password", "tiger");
		jdbc = driver.connect("jdbc:oracle:thin:@localhost:1521:DEPLOY", info);
	}

	@AfterAll
	static void close() throws SQLException {
		jdbc.close();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Object... answers) {
		return (T) Proxy.newProxyInstance(DeployJobTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			for (int i = 0; i < answers.length; i += 2) {
				if (m.getName().equals(answers[i])) {
					if (!(answers[i + 1] instanceof Method)) {
						return answers[i + 1];
					}
					try {
						return ((Method) answers[i + 1]).invoke(null, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
			}
			if (m.getName().equals("equals")) {
				return p == args[0];
			}
			if (m.getName().equals("hashCode")) {
				return System.identityHashCode(p);
			}
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	public static Statement execute(ISqlCommand cmd) throws SqlExecutionException {
		try {
			Statement statement = jdbc.createStatement();
			statement.execute(cmd.getSource());
			return statement;
		} catch (SQLException e) {
			throw new SqlExecutionException(e, cmd);
		}
	}

	private static IMConnection connection() throws NoSuchMethodException {
		ISqlExecutor executor = proxy(ISqlExecutor.class, "execute", DeployJobTest.class.getMethod("execute", ISqlCommand.class));
		IMSchema schema = proxy(IMSchema.class, "getProcedures", proxy(IModelCollection.class), "getViews", proxy(IModelCollection.class));
		return proxy(IMConnection.class, "isLoggedOn", true, "getSqlExecutor", executor, "getCurrentSchema", schema);
	}

	private static IFile file(String name, String content) {
		IProject project = proxy(IProject.class, "getName", "p");
		return proxy(IFile.class, "getName", name, "getProject", project, "getProjectRelativePath", new Path("sql/" + name),
				"getContents", new ByteArrayInputStream(content.getBytes()));
	}

	private static void deploy(DeployJob job, DeployItem item, IFile file) throws Throwable {
		for (String step : new String[] { "ensureLoggedOn", "deploy" }) {
			Method method = DeployJob.class.getDeclaredMethod(step, DeployItem.class, IFile.class);
			method.setAccessible(true);
			try {
				method.invoke(job, item, file);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	@Test
	void deploysScriptThroughConnection() throws Throwable {
		DeployJob job = new DeployJob(connection(), StructuredSelection.EMPTY, false);
		DeployLog log = new DeployLog();
		IFile file = file("deploy_ok.prc", "CREATE OR REPLACE PROCEDURE deploy_ok IS\nBEGIN\n  NULL;\nEND;\n/\n");
		DeployItem item = new DeployItem(file);

		deploy(job, item, file);
		log.logDeploySuccess();
		log.addItem(item);

		assertTrue(item.isLogged() && item.isDeployed());
		assertEquals(1, log.getDeployedCount());
		assertFalse(log.isAnyError());
		assertEquals("sql/deploy_ok.prc", log.getItems().get(0).getFilePath().toString());
		try (ResultSet rs = jdbc.createStatement().executeQuery("SELECT STATUS FROM USER_OBJECTS WHERE OBJECT_NAME = 'DEPLOY_OK'")) {
			assertTrue(rs.next());
			assertEquals("VALID", rs.getString(1));
		}
	}

	@Test
	void failingStatementLeavesItemNotDeployed() throws Throwable {
		DeployJob job = new DeployJob(connection(), StructuredSelection.EMPTY, false);
		IFile file = file("deploy_bad.vw", "CREATE OR REPLACE VIEW deploy_bad AS SELECT * FROM no_such_table\n/\n");
		DeployItem item = new DeployItem(file);

		assertThrows(SqlExecutionException.class, () -> deploy(job, item, file));
		assertTrue(item.isLogged());
		assertFalse(item.isDeployed());
	}

	@Test
	void fileOfProjectWithoutNatureIsNotDeployedOnThePreviousConnection() throws Throwable {
		DeployJob job = new DeployJob(null, StructuredSelection.EMPTY, false);
		Field cn = DeployJob.class.getDeclaredField("cn");
		cn.setAccessible(true);
		cn.set(job, connection());
		IFile file = file("other.prc", "CREATE OR REPLACE PROCEDURE other IS\nBEGIN\n  NULL;\nEND;\n/\n");
		DeployItem item = new DeployItem(file);

		Method ensureLoggedOn = DeployJob.class.getDeclaredMethod("ensureLoggedOn", DeployItem.class, IFile.class);
		ensureLoggedOn.setAccessible(true);
		ensureLoggedOn.invoke(job, item, file);
		assertFalse(item.isLogged());
		assertEquals(DeployItem.ERR_NO_CONNECTION, item.getErrorString());
	}
}
