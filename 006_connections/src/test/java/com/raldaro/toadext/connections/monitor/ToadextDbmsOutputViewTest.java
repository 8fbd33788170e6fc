package com.raldaro.toadext.connections.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.connections.Standin;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.ISqlExecutionListener;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

class ToadextDbmsOutputViewTest {

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	void everyLineOfABlockIsFetchedAfterItRuns() throws Exception {
		MConnection cn = Standin.logon("DBMSOUT");
		ToadextDbmsOutputView view = new ToadextDbmsOutputView();
		((IAction) field(view, AbstractConnectionMonitor.class, "actionEnable")).run();
		ISqlExecutionListener sqlLogger = (ISqlExecutionListener) field(view, AbstractConnectionMonitor.class, "sqlLogger");
		SqlExecutionService.getDefault().addListener(sqlLogger);
		try {
			SqlCommand block = new SqlCommand("BEGIN DBMS_OUTPUT.PUT_LINE('first'); DBMS_OUTPUT.PUT_LINE('second'); END;");
			block.setLogLevel(ISqlCommand.LogLevel.USER);
			cn.getUserSqlExecutor().execute(block);
		} finally {
			SqlExecutionService.getDefault().removeListener(sqlLogger);
			cn.logoff();
		}
		List<Object> lines = new ArrayList<Object>();
		for (Object entry : (Iterable<?>) field(view, AbstractConnectionMonitor.class, "queue")) {
			lines.add(field(entry, entry.getClass(), "text"));
		}
		assertEquals(List.of("first\n", "second\n"), lines);

		Method flush = AbstractConnectionMonitor.class.getDeclaredMethod("flushQueue");
		flush.setAccessible(true);
		flush.invoke(view);
		assertEquals("first\nsecond\n", ((Map<?, ?>) field(view, AbstractConnectionMonitor.class, "logs")).get(cn).toString());
	}
}
