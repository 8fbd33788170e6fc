package com.raldaro.toadext.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MSessionTest {

	private static MConnection cn;

	@BeforeAll
	static void logon() throws Exception {
		cn = Standin.logon("SESSIONS");
	}

	@AfterAll
	static void logoff() {
		cn.logoff();
	}

	private static int sid(ISqlExecutor executor) throws Exception {
		SqlCommand cmd = new SqlCommand("SELECT SID FROM V$MYSTAT");
		try {
			ResultSet rs = executor.fetch(cmd);
			rs.next();
			return rs.getInt(1);
		} finally {
			cmd.close();
		}
	}

	private static MSession find(IModelCollection<MSession> sessions, int sid) {
		for (MSession session : sessions) {
			if (Integer.valueOf(sid).equals(session.getValue(1))) {
				return session;
			}
		}
		return null;
	}

	@Test
	void listsTheOpenSessionsAndKillsOne() throws Exception {
		MConnection other = Standin.logon("SESSIONS");
		int otherSid = sid(other.getUserSqlExecutor());
		IModelCollection<MSession> sessions = new ModelCollection<MSession>();

		assertTrue(MSession.refreshSessionList(sessions, cn));
		MSession victim = find(sessions, otherSid);
		assertNotNull(victim);
		assertEquals("SCOTT", victim.getUser());
		assertNotNull(find(sessions, sid(cn.getUserSqlExecutor())));

		victim.kill();
		assertTrue(MSession.refreshSessionList(sessions, cn));
		assertNull(find(sessions, otherSid));
		assertNotNull(find(sessions, sid(cn.getUserSqlExecutor())));
	}

	@Test
	void hidesInactiveSessions() throws Exception {
		IModelCollection<MSession> sessions = new ModelCollection<MSession>();
		assertTrue(MSession.refreshSessionList(sessions, cn));

		List<MSession> shown = new ArrayList<MSession>();
		InactiveSessionsFilter filter = new InactiveSessionsFilter();
		for (MSession session : sessions) {
			if (filter.select(null, null, session)) {
				shown.add(session);
			}
		}
		assertTrue(sessions.size() > 1);
		assertEquals(1, shown.size());
		assertEquals(sid(cn.getSqlExecutor()), shown.get(0).getValue(1));
	}

	@Test
	void noListWithoutLogon() throws Exception {
		MConnection other = Standin.logon("SESSIONS");
		other.logoff();
		assertFalse(MSession.refreshSessionList(new ModelCollection<MSession>(), other));
	}
}
