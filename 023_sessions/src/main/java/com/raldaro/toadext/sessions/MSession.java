package com.raldaro.toadext.sessions;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.AbstractModel;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlRunnable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * A session of the database, as listed by V$SESSION; keyed by "sid,serial#".
 */
public class MSession extends AbstractModel {
	private static final String SESSIONS = "SELECT S.SID, S.SERIAL#, S.STATUS, S.USERNAME, S.OSUSER, S.MACHINE, S.PROGRAM, S.MODULE, "
			+ stat("user calls") + ", " + stat("user commits") + ", " + stat("user rollbacks") + ", "
			+ "I.BLOCK_GETS, I.CONSISTENT_GETS, I.PHYSICAL_READS, I.BLOCK_CHANGES, I.CONSISTENT_CHANGES, "
			+ stat("physical writes")
			+ " FROM V$SESSION S, V$SESS_IO I WHERE I.SID = S.SID";

	private static final int COLUMNS = 15;

	private final int sid;
	private final int serial;
	private String status;
	private final Object[] values = new Object[COLUMNS + 1];

	private MSession(IMConnection connection, int sid, int serial) {
		super(connection);
		this.sid = sid;
		this.serial = serial;
	}

	private static String stat(String name) {
		return "(SELECT T.VALUE FROM V$SESSTAT T, V$STATNAME N WHERE T.SID = S.SID AND T.STATISTIC# = N.STATISTIC# AND N.NAME = '"
				+ name + "')";
	}

	/**
	 * Reads the sessions of the connection's database into the collection: new ones are added, known ones updated,
	 * ended ones removed.
	 *
	 * @return false if the connection is not logged on or the session views cannot be read
	 */
	public static boolean refreshSessionList(IModelCollection<MSession> sessions, IMConnection cn) {
		if (cn == null || !cn.isLoggedOn()) {
			return false;
		}
		SqlCommand cmd = new SqlCommand(SESSIONS);
		cmd.setLogLevel(ISqlCommand.LogLevel.HIDDEN);
		Set<MSession> seen = new HashSet<MSession>();
		try {
			ResultSet rs = cn.getSqlExecutor().fetch(cmd);
			while (rs.next()) {
				String key = rs.getInt(1) + "," + rs.getInt(2);
				MSession session = sessions.get(key);
				if (session == null || session.getParent() != cn) {
					session = new MSession(cn, rs.getInt(1), rs.getInt(2));
				}
				session.status = rs.getString(3);
				session.values[1] = Integer.valueOf(session.sid);
				for (int i = 2; i <= COLUMNS; i++) {
					session.values[i] = i <= 6 ? rs.getString(i + 2) : Long.valueOf(rs.getLong(i + 2));
				}
				if (sessions.get(key) != session) {
					sessions.put(session);
				}
				seen.add(session);
			}
		} catch (SqlExecutionException e) {
			return false;
		} catch (SQLException e) {
			return false;
		} finally {
			cmd.close();
		}
		for (Object session : sessions.toArray()) {
			if (!seen.contains(session)) {
				sessions.remove((MSession) session);
			}
		}
		return true;
	}

	/**
	 * Ends the session with ALTER SYSTEM KILL SESSION.
	 */
	public void kill() {
		SqlRunnable.run(((IMConnection) getParent()).getUserSqlExecutor(),
				new SqlCommand("ALTER SYSTEM KILL SESSION '" + sid + "," + serial + "'"));
	}

	/**
	 * @return the user name, null for a background session
	 */
	public String getUser() {
		return (String) values[2];
	}

	public String getStatus() {
		return status;
	}

	/**
	 * @param column column of the sessions table, 1 (SID) to 15 (physical writes)
	 * @return the value shown in that column
	 */
	public Object getValue(int column) {
		return column > 0 && column <= COLUMNS ? values[column] : null;
	}

	@Override
	public String toString() {
		return sid + "," + serial;
	}
}
