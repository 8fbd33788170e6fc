/*
 * Stands in for an Oracle server session and the Oracle driver's connection, statement and result set objects.
 * Each JDBC connection is one H2 session; statements H2 cannot run (PL/SQL units and blocks, users, synonyms,
 * database links, materialized views, clusters, session kills...) are carried out here, the rest is translated
 * (see Sql) and run by H2. Results come back in the Oracle driver's shapes: upper-case labels, NUMBER as BigDecimal.
 */
package oracle.jdbc.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.Datum;

public final class Session implements InvocationHandler {

	public static final String VERSION = "Oracle Database 19c stand-in Release 19.0.0.0.0 - Production";

	final Connection h2;
	final String url;
	final String sid;
	final String user;
	String schema;
	int sessionId;
	private Connection proxy;

	boolean outputEnabled;
	final Deque<String> output = new ArrayDeque<>();
	final StringBuilder outputLine = new StringBuilder();

	Long profilerRun;
	long profilerStart;
	int profilerUnits;

	private long calls, commits, rollbacks, fetched, changed;
	private boolean dirty;
	private long flushedAt;

	private Session(Connection h2, String url, String sid, String user) {
		this.h2 = h2;
		this.url = url;
		this.sid = sid;
		this.user = user;
		this.schema = user;
	}

	public static Connection open(Connection h2, String url, String sid, Properties info) throws SQLException {
		try {
			String user = h2.getMetaData().getUserName();
			Session s = new Session(h2, url, sid, user);
			Catalog.attach(s, info.getProperty("v$session.program", "JDBC Thin Client"),
					info.getProperty("v$session.osuser", System.getProperty("user.name")),
					info.getProperty("v$session.machine", machine()));
			s.proxy = (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Connection.class }, s);
			return s.proxy;
		} catch (SQLException e) {
			h2.close();
			throw Errors.map(e);
		}
	}

	private static String machine() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	Connection proxy() {
		return proxy;
	}

	void setSchema(String name) throws SQLException {
		try (Statement st = h2.createStatement()) {
			st.execute("SET SCHEMA " + Sql.quote(name));
			st.execute("SET SCHEMA_SEARCH_PATH " + Sql.quote(name) + ", PUBLIC, SYS");
		}
		schema = name;
	}

	/* ---------------- connection ---------------- */

	@Override
	public Object invoke(Object p, Method m, Object[] a) throws Throwable {
		String n = m.getName();
		try {
			switch (n) {
				case "createStatement":
					return statement(Statement.class, null, h2.createStatement(a == null || a.length < 2 ? ResultSet.TYPE_FORWARD_ONLY : (Integer) a[0],
							a == null || a.length < 2 ? ResultSet.CONCUR_READ_ONLY : (Integer) a[1]));
				case "prepareStatement":
				case "prepareCall":
					return prepare((String) a[0], n.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class,
							a.length >= 3 && a[1] instanceof Integer ? (Integer) a[1] : ResultSet.TYPE_FORWARD_ONLY,
							a.length >= 3 && a[2] instanceof Integer ? (Integer) a[2] : ResultSet.CONCUR_READ_ONLY);
				case "commit":
					commits++;
					dirty = true;
					flush(true);
					h2.commit();
					return null;
				case "rollback":
					if (a == null) {
						rollbacks++;
						dirty = true;
						h2.rollback();
						flush(true);
						if (!h2.getAutoCommit()) {
							h2.commit();
						}
						return null;
					}
					break;
				case "getMetaData":
					return metaData(h2.getMetaData());
				case "nativeSQL":
					return Sql.translate((String) a[0]).sql;
				case "unwrap":
					return ((Class<?>) a[0]).isInstance(p) ? p : h2.unwrap((Class<?>) a[0]);
				case "isWrapperFor":
					return ((Class<?>) a[0]).isInstance(p) || h2.isWrapperFor((Class<?>) a[0]);
				case "getSchema":
					return schema;
				case "setSchema":
					setSchema(Sql.name((String) a[0]));
					return null;
				case "setClientInfo":
					return null;
				case "toString":
					return "oracle.jdbc.driver.T4CConnection@" + Integer.toHexString(hashCode()) + " " + url;
				case "hashCode":
					return System.identityHashCode(p);
				case "equals":
					return p == a[0];
				default:
			}
			return m.invoke(h2, a);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof SQLException ? Errors.map((SQLException) e.getCause()) : e.getCause();
		} catch (SQLException e) {
			throw Errors.map(e);
		}
	}

	private Object prepare(String sql, Class<?> kind, int type, int concurrency) throws SQLException {
		Stmt st = new Stmt(this, sql);
		if (!Special.isSpecial(Sql.head(sql))) {
			st.translated = Sql.translate(sql, h2);
			st.h2 = h2.prepareStatement(st.translated.sql, type, concurrency);
		}
		return st.proxy(kind);
	}

	private Object statement(Class<?> kind, String sql, Statement h2st) {
		Stmt st = new Stmt(this, sql);
		st.h2 = h2st;
		return st.proxy(kind);
	}

	void counted(int updateCount) {
		calls++;
		if (updateCount > 0) {
			changed += updateCount;
		}
		dirty = true;
		try {
			flush(false);
		} catch (SQLException e) {
			// the session's figures wait for the next call
		}
	}

	private void flush(boolean force) throws SQLException {
		long now = System.currentTimeMillis();
		if (!dirty || !force && (!h2.getAutoCommit() || now - flushedAt < 1000)) {
			return;
		}
		try (PreparedStatement ps = h2.prepareStatement(
				"UPDATE SYS.STANDIN_SESSIONS SET CALLS=?, COMMITS=?, ROLLBACKS=?, ROWS_FETCHED=?, ROWS_CHANGED=? WHERE SID=?")) {
			ps.setLong(1, calls);
			ps.setLong(2, commits);
			ps.setLong(3, rollbacks);
			ps.setLong(4, fetched);
			ps.setLong(5, changed);
			ps.setInt(6, sessionId);
			ps.executeUpdate();
		}
		dirty = false;
		flushedAt = now;
	}

	private DatabaseMetaData metaData(DatabaseMetaData md) {
		return (DatabaseMetaData) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
				(p, m, a) -> {
					switch (m.getName()) {
						case "getDatabaseProductName":
							return "Oracle";
						case "getDatabaseProductVersion":
							return VERSION + "\nVersion 19.0.0.0.0 (over H2 " + md.getDatabaseProductVersion() + ")";
						case "getDatabaseMajorVersion":
						case "getDriverMajorVersion":
							return 19;
						case "getDatabaseMinorVersion":
						case "getDriverMinorVersion":
							return 0;
						case "getDriverName":
							return "Oracle JDBC driver";
						case "getDriverVersion":
							return "19.0.0.0.0";
						case "getURL":
							return url;
						case "getUserName":
							return user;
						case "getConnection":
							return proxy;
						default:
							try {
								return m.invoke(md, a);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
					}
				});
	}

	/* ---------------- statements ---------------- */

	static final class Outcome {
		ResultSet rs;
		int updateCount = -1;
		Map<Integer, Object> outs = new HashMap<>();
		SQLWarning warning;
	}

	static final class Stmt implements InvocationHandler {
		final Session s;
		final String sql;
		Statement h2;
		Sql.Translated translated;
		Object proxy;
		final Map<Integer, Object> params = new HashMap<>();
		final Map<Integer, Integer> outTypes = new HashMap<>();
		final List<String> batch = new ArrayList<>();
		Outcome outcome;
		ResultSet current;
		Object lastOut;
		boolean closed;

		Stmt(Session s, String sql) {
			this.s = s;
			this.sql = sql;
		}

		Object proxy(Class<?> kind) {
			proxy = Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { kind }, this);
			return proxy;
		}

		private Statement h2() throws SQLException {
			if (h2 == null) {
				h2 = s.h2.createStatement();
			}
			return h2;
		}

		@Override
		public Object invoke(Object p, Method m, Object[] a) throws Throwable {
			String n = m.getName();
			int argc = a == null ? 0 : a.length;
			try {
				if (n.startsWith("set") && argc >= 2 && a[0] instanceof Integer && m.getParameterTypes()[0] == int.class) {
					Object v = argc >= 2 ? a[1] : null;
					if (n.equals("setNull")) {
						v = null;
					}
					params.put((Integer) a[0], v instanceof Datum ? ((Datum) v).toJdbc() : v);
					if (translated != null) {
						for (int i = 0; i < translated.binds.length; i++) {
							if (translated.binds[i] == (Integer) a[0]) {
								Object[] b = a.clone();
								b[0] = i + 1;
								if (b[1] instanceof Datum) {
									b[1] = ((Datum) b[1]).toJdbc();
								}
								m.invoke(h2, b);
							}
						}
					}
					return null;
				}
				switch (n) {
					case "registerOutParameter":
						outTypes.put((Integer) a[0], (Integer) a[1]);
						return null;
					case "execute":
					case "executeQuery":
					case "executeUpdate":
					case "executeLargeUpdate":
						run(argc > 0 ? (String) a[0] : null);
						if (n.equals("executeQuery")) {
							return current;
						}
						if (n.startsWith("executeUpdate")) {
							return outcome != null ? Math.max(outcome.updateCount, 0) : Math.max(h2.getUpdateCount(), 0);
						}
						if (n.equals("executeLargeUpdate")) {
							return (long) Math.max(outcome != null ? outcome.updateCount : h2.getUpdateCount(), 0);
						}
						return current != null;
					case "addBatch":
						if (argc == 1) {
							batch.add((String) a[0]);
							return null;
						}
						break;
					case "executeBatch":
						if (!batch.isEmpty()) {
							int[] r = new int[batch.size()];
							for (int i = 0; i < r.length; i++) {
								run(batch.get(i));
								r[i] = outcome != null ? outcome.updateCount : h2.getUpdateCount();
							}
							batch.clear();
							return r;
						}
						break;
					case "clearBatch":
						batch.clear();
						break;
					case "getResultSet":
						return current;
					case "getUpdateCount":
						if (outcome != null) {
							return current != null ? -1 : outcome.updateCount;
						}
						break;
					case "getMoreResults":
						current = null;
						if (outcome != null) {
							outcome.updateCount = -1;
							return false;
						}
						break;
					case "getWarnings":
						if (outcome != null) {
							return outcome.warning;
						}
						break;
					case "getConnection":
						return s.proxy;
					case "close":
						closed = true;
						if (h2 != null) {
							h2.close();
						}
						return null;
					case "isClosed":
						return closed;
					case "unwrap":
						return ((Class<?>) a[0]).isInstance(p) ? p : h2().unwrap((Class<?>) a[0]);
					case "isWrapperFor":
						return ((Class<?>) a[0]).isInstance(p);
					case "wasNull":
						if (outcome != null) {
							return lastOut == null;
						}
						break;
					case "clearParameters":
						params.clear();
						break;
					case "toString":
						return "oracle.jdbc.driver.OracleStatement " + sql;
					case "hashCode":
						return System.identityHashCode(p);
					case "equals":
						return p == a[0];
					default:
				}
				if (n.startsWith("get") && argc >= 1 && a[0] instanceof Integer && outcome != null && m.getDeclaringClass() == CallableStatement.class) {
					lastOut = outcome.outs.get(a[0]);
					return convert(s, lastOut, m.getReturnType());
				}
				if (h2 == null && (n.startsWith("set") || n.startsWith("get") || n.equals("cancel") || n.equals("clearWarnings"))) {
					return defaultValue(m.getReturnType());
				}
				return m.invoke(h2(), a);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof SQLException ? Errors.map((SQLException) e.getCause()) : e.getCause();
			} catch (SQLException e) {
				throw Errors.map(e);
			}
		}

		private void run(String text) throws SQLException {
			current = null;
			outcome = null;
			if (text == null && translated != null) {
				((PreparedStatement) h2).execute();
				after(sql, h2);
				return;
			}
			String source = text != null ? text : sql;
			String head = Sql.head(source);
			if (Special.isSpecial(head)) {
				outcome = Special.run(s, source, head, params, outTypes);
				if (!head.matches("(BEGIN|DECLARE|CALL|ALTER SESSION|EXPLAIN|COMMIT|ROLLBACK)\\b.*") && !s.h2.getAutoCommit()) {
					s.h2.commit();
				}
				if (outcome.rs != null) {
					current = s.results(outcome.rs, proxy);
				}
				s.counted(outcome.updateCount);
				return;
			}
			Sql.Translated t = Sql.translate(source, s.h2);
			if (t.binds.length > 0) {
				PreparedStatement ps = s.h2.prepareStatement(t.sql);
				for (int i = 0; i < t.binds.length; i++) {
					ps.setObject(i + 1, params.get(t.binds[i]));
				}
				ps.execute();
				if (h2 != null) {
					h2.close();
				}
				h2 = ps;
			} else {
				h2().execute(t.sql);
			}
			after(source, h2);
		}

		private void after(String source, Statement st) throws SQLException {
			ResultSet rs = st.getResultSet();
			current = rs == null ? null : s.results(rs, proxy);
			s.counted(rs == null ? st.getUpdateCount() : 0);
			Special.afterNative(s, source);
		}
	}

	static Object defaultValue(Class<?> t) {
		if (t == boolean.class) {
			return false;
		}
		if (t == int.class || t == long.class || t == short.class || t == byte.class || t == double.class || t == float.class) {
			return t == long.class ? 0L : t == double.class ? 0d : t == float.class ? 0f : t == short.class ? (short) 0 : t == byte.class ? (byte) 0 : 0;
		}
		return null;
	}

	static Object convert(Session s, Object v, Class<?> t) throws SQLException {
		if (v == null) {
			return defaultValue(t);
		}
		if (t == String.class) {
			return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v.toString();
		}
		if (t == int.class || t == Integer.class) {
			return ((Number) v).intValue();
		}
		if (t == long.class) {
			return ((Number) v).longValue();
		}
		if (t == double.class) {
			return ((Number) v).doubleValue();
		}
		if (t == BigDecimal.class) {
			return new BigDecimal(v.toString());
		}
		if (t == Clob.class && v instanceof String) {
			Clob c = s.h2.createClob();
			c.setString(1, (String) v);
			return c;
		}
		if (t == Object.class) {
			return oracleValue(v, false);
		}
		return v;
	}

	/* ---------------- results ---------------- */

	static Object oracleValue(Object o, boolean rowid) {
		if (o == null) {
			return null;
		}
		if (rowid) {
			return new oracle.sql.ROWID(String.valueOf(o));
		}
		if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		if (o instanceof BigInteger) {
			return new BigDecimal((BigInteger) o);
		}
		if (o instanceof Double || o instanceof Float) {
			return BigDecimal.valueOf(((Number) o).doubleValue());
		}
		if (o instanceof OffsetDateTime) {
			return new oracle.sql.TIMESTAMPTZ(Timestamp.from(((OffsetDateTime) o).toInstant()));
		}
		return o;
	}

	ResultSet results(ResultSet rs, Object statement) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		boolean[] rowid = new boolean[cols + 1];
		for (int i = 1; i <= cols; i++) {
			rowid[i] = "_ROWID_".equals(md.getColumnLabel(i));
		}
		ResultSetMetaData meta = (ResultSetMetaData) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, (p, m, a) -> {
					String n = m.getName();
					int i = a != null && a.length == 1 && a[0] instanceof Integer ? (Integer) a[0] : 0;
					if (i > 0) {
						int type = md.getColumnType(i);
						switch (n) {
							case "getColumnName":
							case "getColumnLabel":
								return rowid[i] ? "ROWID" : md.getColumnLabel(i);
							case "getColumnType":
								return rowid[i] ? Types.ROWID : oracleType(type);
							case "getColumnTypeName":
								return rowid[i] ? "ROWID" : oracleTypeName(type, md.getScale(i));
							case "getColumnClassName":
								return rowid[i] ? "oracle.sql.ROWID" : oracleType(type) == Types.NUMERIC ? "java.math.BigDecimal"
										: md.getColumnClassName(i);
							case "getPrecision":
								return "DECFLOAT".equals(md.getColumnTypeName(i)) || type == Types.INTEGER || type == Types.BIGINT ? 0 : md.getPrecision(i);
							case "getScale":
								return "DECFLOAT".equals(md.getColumnTypeName(i)) ? -127 : md.getScale(i);
							default:
						}
					}
					try {
						return m.invoke(md, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		return (ResultSet) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (p, m, a) -> {
			String n = m.getName();
			try {
				if (a != null && a.length >= 1 && "ROWID".equalsIgnoreCase(String.valueOf(a[0])) && a[0] instanceof String) {
					a[0] = "_ROWID_";
				}
				switch (n) {
					case "getObject":
						if (a.length == 1) {
							int i = a[0] instanceof Integer ? (Integer) a[0] : rs.findColumn((String) a[0]);
							return oracleValue(rs.getObject(i), rowid[i]);
						}
						break;
					case "getMetaData":
						return meta;
					case "getStatement":
						return statement;
					case "next":
						boolean more = rs.next();
						if (more) {
							fetched++;
						}
						return more;
					case "unwrap":
						return ((Class<?>) a[0]).isInstance(p) ? p : rs.unwrap((Class<?>) a[0]);
					case "hashCode":
						return System.identityHashCode(p);
					case "equals":
						return p == a[0];
					default:
				}
				return m.invoke(rs, a);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof SQLException ? Errors.map((SQLException) e.getCause()) : e.getCause();
			}
		});
	}

	static int oracleType(int h2type) {
		switch (h2type) {
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return Types.NUMERIC;
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return -101;
			case Types.BOOLEAN:
				return Types.BIT;
			default:
				return h2type;
		}
	}

	static String oracleTypeName(int h2type, int scale) {
		switch (oracleType(h2type)) {
			case Types.NUMERIC:
				return "NUMBER";
			case Types.VARCHAR:
				return "VARCHAR2";
			case Types.CHAR:
				return "CHAR";
			case Types.TIMESTAMP:
				return scale == 0 ? "DATE" : "TIMESTAMP";
			case -101:
				return "TIMESTAMP WITH TIME ZONE";
			case Types.CLOB:
				return "CLOB";
			case Types.BLOB:
				return "BLOB";
			case Types.VARBINARY:
			case Types.BINARY:
				return "RAW";
			default:
				return String.valueOf(h2type);
		}
	}

	/** Splits [schema.]name (Oracle identifiers) into owner and name, the owner defaulting to the current schema. */
	String[] qualified(String text) {
		Matcher m = Pattern.compile("\\s*(\"[^\"]+\"|[\\w$#]+)\\s*(?:\\.\\s*(\"[^\"]+\"|[\\w$#]+))?\\s*").matcher(text);
		if (!m.matches()) {
			return new String[] { schema, Sql.name(text) };
		}
		return m.group(2) == null ? new String[] { schema, Sql.name(m.group(1)) }
				: new String[] { Sql.name(m.group(1)), Sql.name(m.group(2)) };
	}

	static String upper(String s) {
		return s.toUpperCase(Locale.ROOT);
	}
}
