/*
 * Stands in for the Oracle data dictionary and the PL/SQL compiler's bookkeeping: creates a new database with its
 * first user and the SYS views (resource catalog.sql), keeps the object rows in step with DDL, stores PL/SQL units
 * as source lines with their object, error, argument, trigger and dependency rows, and builds DBMS_METADATA DDL.
 */
package oracle.jdbc.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Catalog {

	private static final String SCRIPT = load();
	private static final int VERSION = SCRIPT.hashCode();
	private static final String NATIVE_TYPES = "('TABLE', 'VIEW', 'CLUSTER', 'SEQUENCE', 'INDEX', 'SYNONYM')";

	private Catalog() {
	}

	private static String load() {
		try (InputStream in = Catalog.class.getResourceAsStream("catalog.sql")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void script(Connection c) throws SQLException {
		try (Statement st = c.createStatement()) {
			StringBuilder cur = new StringBuilder();
			for (String line : SCRIPT.split("\n")) {
				if (line.startsWith("--") && cur.length() == 0) {
					continue;
				}
				cur.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String sql = cur.toString().trim();
					st.execute(sql.substring(0, sql.length() - 1));
					cur.setLength(0);
				}
			}
			st.executeUpdate("UPDATE SYS.STANDIN_DB SET CATALOG_VERSION = " + VERSION);
		}
	}

	/** Makes a new database: its dictionary and its first user, from whom H2 takes its administrator. */
	public static void create(String h2url, String sid, String user, String password) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", user);
		p.setProperty("password", password);
		try (Connection c = new org.h2.Driver().connect(h2url, p); Statement st = c.createStatement()) {
			script(c);
			st.execute("INSERT INTO SYS.STANDIN_DB VALUES (" + Sql.literal(sid) + ", LOCALTIMESTAMP(0), " + Math.abs((long) (sid + System.nanoTime()).hashCode())
					+ ", " + VERSION + ")");
			st.execute("INSERT INTO SYS.USER$ VALUES (1, 'PUBLIC', 0, LOCALTIMESTAMP(0), NULL), (2, " + Sql.literal(user) + ", 1, LOCALTIMESTAMP(0), LOCALTIMESTAMP(0))");
			st.execute("CREATE SCHEMA IF NOT EXISTS " + Sql.quote(user) + " AUTHORIZATION " + Sql.quote(user));
			Locale l = Locale.getDefault();
			st.execute("INSERT INTO SYS.STANDIN_NLS VALUES ('NLS_LANGUAGE', " + Sql.literal(upper(l.getDisplayLanguage(Locale.ENGLISH)))
					+ "), ('NLS_TERRITORY', " + Sql.literal(upper(l.getDisplayCountry(Locale.ENGLISH))) + "), ('NLS_CHARACTERSET', 'AL32UTF8'),"
					+ " ('NLS_NCHAR_CHARACTERSET', 'AL16UTF16'), ('NLS_DATE_FORMAT', 'DD-MON-RR'), ('NLS_TIMESTAMP_FORMAT', 'DD-MON-RR HH.MI.SSXFF AM'),"
					+ " ('NLS_NUMERIC_CHARACTERS', '.,'), ('NLS_SORT', 'BINARY'), ('NLS_COMP', 'BINARY'), ('NLS_RDBMS_VERSION', '19.0.0.0.0')");
		}
	}

	private static String upper(String s) {
		return s.isEmpty() ? "AMERICA" : s.toUpperCase(Locale.ROOT);
	}

	/** Sets a new session up: catalogue up to date, schema and search path, its V$SESSION row. */
	static void attach(Session s, String program, String osuser, String machine) throws SQLException {
		Connection c = s.h2;
		try (Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT CATALOG_VERSION FROM SYS.STANDIN_DB");
			if (!rs.next() || rs.getInt(1) != VERSION) {
				script(c);
			}
			st.execute("CREATE SCHEMA IF NOT EXISTS " + Sql.quote(s.user) + " AUTHORIZATION " + Sql.quote(s.user));
			rs = st.executeQuery("SELECT SESSION_ID() FROM DUAL");
			rs.next();
			s.sessionId = rs.getInt(1);
			st.execute("DELETE FROM SYS.STANDIN_SESSIONS WHERE SID NOT IN (SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS) OR SID = " + s.sessionId);
		}
		s.setSchema(s.user);
		Special.update(s, "INSERT INTO SYS.STANDIN_SESSIONS(SID, SERIAL#, USERNAME, OSUSER, MACHINE, PROGRAM, MODULE, LOGON_TIME)"
				+ " VALUES (?, NEXT VALUE FOR SYS.STANDIN_SEQ, ?, ?, ?, ?, ?, LOCALTIMESTAMP(0))", s.sessionId, s.user, osuser, machine, program, program);
		sync(s);
		if (!c.getAutoCommit()) {
			c.commit();
		}
	}

	/** Brings the object rows in step with what H2 holds: new objects get a row, vanished ones lose theirs. */
	static void sync(Session s) throws SQLException {
		Special.update(s, "MERGE INTO SYS.STANDIN_OBJECTS R USING (SELECT DISTINCT OWNER, OBJECT_NAME, OBJECT_TYPE FROM SYS.STANDIN_NATIVE"
				+ " UNION SELECT OWNER, SYNONYM_NAME, 'SYNONYM' FROM SYS.STANDIN_SYNONYMS) N"
				+ " ON (R.OWNER = N.OWNER AND R.OBJECT_NAME = N.OBJECT_NAME AND R.OBJECT_TYPE = N.OBJECT_TYPE)"
				+ " WHEN NOT MATCHED THEN INSERT (OBJ#, OWNER, OBJECT_NAME, OBJECT_TYPE, STATUS, CREATED, LAST_DDL_TIME, DEBUGINFO)"
				+ " VALUES (NEXT VALUE FOR SYS.STANDIN_SEQ, N.OWNER, N.OBJECT_NAME, N.OBJECT_TYPE, 'VALID', LOCALTIMESTAMP(0), LOCALTIMESTAMP(0), 'F')");
		Special.update(s, "DELETE FROM SYS.STANDIN_OBJECTS R WHERE R.OBJECT_TYPE IN " + NATIVE_TYPES
				+ " AND NOT EXISTS (SELECT 1 FROM SYS.STANDIN_NATIVE N WHERE N.OWNER = R.OWNER AND N.OBJECT_NAME = R.OBJECT_NAME AND N.OBJECT_TYPE = R.OBJECT_TYPE)"
				+ " AND NOT EXISTS (SELECT 1 FROM SYS.STANDIN_SYNONYMS Y WHERE Y.OWNER = R.OWNER AND Y.SYNONYM_NAME = R.OBJECT_NAME AND R.OBJECT_TYPE = 'SYNONYM')");
		for (String[] t : Special.rows(s, "SELECT T.OWNER, T.TRIGGER_NAME FROM SYS.STANDIN_TRIGGERS T WHERE T.BASE_OBJECT_TYPE IN ('TABLE', 'VIEW')"
				+ " AND NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TABLES X WHERE X.TABLE_SCHEMA = T.TABLE_OWNER AND X.TABLE_NAME = T.TABLE_NAME)")) {
			drop(s, t[0], t[1], "TRIGGER");
		}
		Special.update(s, "DELETE FROM SYS.STANDIN_VIEWS V WHERE NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.VIEWS X"
				+ " WHERE X.TABLE_SCHEMA = V.OWNER AND X.TABLE_NAME = V.VIEW_NAME)");
		Special.update(s, "DELETE FROM SYS.STANDIN_DEPENDENCIES D WHERE NOT EXISTS (SELECT 1 FROM SYS.STANDIN_OBJECTS R"
				+ " WHERE R.OWNER = D.OWNER AND R.OBJECT_NAME = D.NAME AND R.OBJECT_TYPE = D.TYPE)");
	}

	private static final Pattern DDL_TARGET = Pattern.compile("(?:ALTER|CREATE OR REPLACE(?: (?:NO )?FORCE)?|COMMENT ON|TRUNCATE|GRANT .* ON|REVOKE .* ON)"
			+ " (?:TABLE|VIEW|INDEX|SEQUENCE|COLUMN)? ?((?:\"[^\"]+\"|[\\w$#]+)(?:\\.(?:\"[^\"]+\"|[\\w$#]+))?)");

	/** After DDL: object rows in step, the altered object's LAST_DDL_TIME set, and the work committed as Oracle does. */
	static void afterDdl(Session s, String head) throws SQLException {
		sync(s);
		Matcher m = DDL_TARGET.matcher(head);
		if (m.lookingAt()) {
			String target = m.group(1);
			if (head.startsWith("COMMENT ON COLUMN") && target.indexOf('.') > 0) {
				String[] parts = target.split("\\.");
				target = parts.length == 3 ? parts[0] + "." + parts[1] : parts[0];
			}
			String[] n = s.qualified(target);
			touchNative(s, n[0], n[1]);
		}
		if (!s.h2.getAutoCommit()) {
			s.h2.commit();
		}
	}

	static void touchNative(Session s, String owner, String name) throws SQLException {
		Special.update(s, "UPDATE SYS.STANDIN_OBJECTS SET LAST_DDL_TIME = LOCALTIMESTAMP(0) WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE IN "
				+ NATIVE_TYPES, owner, name);
	}

	static long register(Session s, String owner, String name, String type, String status, boolean debug) throws SQLException {
		List<String[]> r = Special.rows(s, "SELECT OBJ# FROM SYS.STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", owner, name, type);
		if (r.isEmpty()) {
			Special.update(s, "INSERT INTO SYS.STANDIN_OBJECTS(OBJ#, OWNER, OBJECT_NAME, OBJECT_TYPE, STATUS, CREATED, LAST_DDL_TIME, DEBUGINFO)"
					+ " VALUES (NEXT VALUE FOR SYS.STANDIN_SEQ, ?, ?, ?, ?, LOCALTIMESTAMP(0), LOCALTIMESTAMP(0), ?)", owner, name, type, status, debug ? "T" : "F");
			return register(s, owner, name, type, status, debug);
		}
		Special.update(s, "UPDATE SYS.STANDIN_OBJECTS SET STATUS = ?, LAST_DDL_TIME = LOCALTIMESTAMP(0), DEBUGINFO = ? WHERE OBJ# = ?", status,
				debug ? "T" : "F", Long.valueOf(r.get(0)[0]));
		return Long.parseLong(r.get(0)[0]);
	}

	/* ---------------- PL/SQL units ---------------- */

	private static final String QID = "((?:\"[^\"]+\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#]+))?)";
	private static final Pattern CREATE_UNIT = Pattern.compile("CREATE (?:OR REPLACE )?(?:(?:NON)?EDITIONABLE |EDITIONING )?"
			+ "(?:AND (?:RESOLVE|COMPILE) (?:NOFORCE )?)?(PACKAGE BODY|TYPE BODY|PACKAGE|TYPE|PROCEDURE|FUNCTION|TRIGGER|JAVA SOURCE|JAVA)\\b ?(.*)", Pattern.DOTALL);
	private static final Pattern ALTER_UNIT = Pattern.compile("ALTER (PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER|JAVA SOURCE|JAVA CLASS|VIEW|MATERIALIZED VIEW) "
			+ QID + " (.*)");
	private static final Pattern DROP_UNIT = Pattern.compile("DROP (PACKAGE BODY|TYPE BODY|PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER|JAVA SOURCE|JAVA CLASS) "
			+ QID + "( FORCE| VALIDATE)?");

	static void unitDdl(Session s, String source, String head, Session.Outcome o) throws SQLException {
		Matcher m;
		o.updateCount = 0;
		if ((m = CREATE_UNIT.matcher(head)).matches()) {
			create(s, source, m.group(1), o);
		} else if ((m = ALTER_UNIT.matcher(head)).matches()) {
			alter(s, m.group(1), s.qualified(m.group(2)), m.group(3));
		} else if ((m = DROP_UNIT.matcher(head)).matches()) {
			String type = m.group(1);
			String[] n = s.qualified(m.group(2));
			if (Special.count(s, "SELECT COUNT(*) FROM SYS.STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", n[0], n[1], type) == 0) {
				throw Errors.ora(4043, "object " + n[1] + " does not exist");
			}
			drop(s, n[0], n[1], type);
			if (type.equals("PACKAGE") || type.equals("TYPE")) {
				drop(s, n[0], n[1], type + " BODY");
			}
			if (type.equals("JAVA SOURCE")) {
				drop(s, n[0], n[1], "JAVA CLASS");
			}
			afterDdl(s, "");
		} else {
			throw Errors.ora(900, "invalid SQL statement");
		}
	}

	static void drop(Session s, String owner, String name, String type) throws SQLException {
		for (String t : new String[] { "STANDIN_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = ?", "STANDIN_ERRORS WHERE OWNER = ? AND NAME = ? AND TYPE = ?",
				"STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", "STANDIN_DEPENDENCIES WHERE OWNER = ? AND NAME = ? AND TYPE = ?" }) {
			Special.update(s, "DELETE FROM SYS." + t, owner, name, type);
		}
		if (type.equals("TRIGGER")) {
			Special.update(s, "DELETE FROM SYS.STANDIN_TRIGGERS WHERE OWNER = ? AND TRIGGER_NAME = ?", owner, name);
		}
		if (type.equals("PROCEDURE") || type.equals("FUNCTION") || type.equals("PACKAGE")) {
			Special.update(s, "DELETE FROM SYS.STANDIN_ARGUMENTS WHERE OWNER = ? AND COALESCE(PACKAGE_NAME, OBJECT_NAME) = ?", owner, name);
		}
	}

	private static void create(Session s, String source, String type, Session.Outcome o) throws SQLException {
		List<String> toks = Sql.tokens(source);
		int i = 0;
		int start = -1;
		List<String> words = new ArrayList<>();
		for (; i < toks.size(); i++) {
			String t = toks.get(i);
			if (Sql.isBlank(t)) {
				continue;
			}
			String u = t.toUpperCase(Locale.ROOT);
			if (words.isEmpty() || u.matches("OR|REPLACE|EDITIONABLE|NONEDITIONABLE|EDITIONING|AND|RESOLVE|COMPILE|NOFORCE")) {
				words.add(u);
				continue;
			}
			start = i;
			break;
		}
		String text = String.join("", toks.subList(start, toks.size())).replaceAll("\\s*(\\n/\\s*)?$", "");
		String rest = Sql.head(text).substring(type.length()).trim();
		if (type.equals("JAVA")) {
			type = "JAVA SOURCE";
			rest = Sql.head(text).replaceFirst("^JAVA SOURCE ", "");
		}
		String[] n;
		if (type.equals("JAVA SOURCE")) {
			Matcher jm = Pattern.compile("NAMED " + QID).matcher(rest);
			int as = Special.indexOfWord(text, "(AS|IS)", 0);
			String java = text.substring(as + 2).trim();
			Matcher cm = Pattern.compile("\\b(?:class|interface|enum)\\s+(\\w+)").matcher(java);
			n = jm.lookingAt() ? s.qualified(jm.group(1)) : new String[] { s.schema, cm.find() ? cm.group(1) : "UNNAMED" };
			text = java;
		} else {
			Matcher nm = Pattern.compile(QID).matcher(rest);
			if (!nm.lookingAt()) {
				throw Errors.ora(900, "invalid SQL statement");
			}
			n = s.qualified(nm.group(1));
		}
		if (Special.count(s, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", n[0]) == 0) {
			throw Errors.ora(1918, "user '" + n[0] + "' does not exist");
		}
		boolean replace = words.contains("REPLACE");
		if (!replace && Special.count(s, "SELECT COUNT(*) FROM SYS.STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", n[0], n[1], type) > 0) {
			throw Errors.ora(955, "name is already used by an existing object");
		}
		String[] lines = text.split("\n", -1);
		drop(s, n[0], n[1], type);
		for (int l = 0; l < lines.length; l++) {
			Special.update(s, "INSERT INTO SYS.STANDIN_SOURCE VALUES (?, ?, ?, ?, ?)", n[0], n[1], type, l + 1,
					lines[l] + (l < lines.length - 1 ? "\n" : ""));
		}
		String upper = Sql.head(text);
		boolean errors = check(s, n[0], n[1], type, text);
		long id = register(s, n[0], n[1], type, errors ? "INVALID" : "VALID", false);
		Special.update(s, "UPDATE SYS.STANDIN_OBJECTS SET AUTHID = ?, TYPECODE = ? WHERE OBJ# = ?",
				upper.contains("AUTHID CURRENT_USER") ? "CURRENT_USER" : "DEFINER",
				type.equals("TYPE") ? (upper.matches("(?s).*\\b(IS|AS) (TABLE|VARRAY|VARYING ARRAY)\\b.*") ? "COLLECTION" : "OBJECT") : null, id);
		if (type.equals("JAVA SOURCE")) {
			register(s, n[0], n[1], "JAVA CLASS", errors ? "INVALID" : "VALID", false);
		}
		if (type.equals("PROCEDURE") || type.equals("FUNCTION") || type.equals("PACKAGE")) {
			arguments(s, n[0], n[1], type, text, id);
		}
		if (type.equals("TRIGGER")) {
			trigger(s, n, text);
		}
		depends(s, n[0], n[1], type, text);
		if (errors) {
			o.warning = new SQLWarning("ORA-24344: success with compilation error", "99999", 24344);
		}
		afterDdl(s, "");
	}

	/** The stand-in's compiler check: a unit must close its blocks and brackets and end with END. */
	private static boolean check(Session s, String owner, String name, String type, String text) throws SQLException {
		Special.update(s, "DELETE FROM SYS.STANDIN_ERRORS WHERE OWNER = ? AND NAME = ? AND TYPE = ?", owner, name, type);
		String msg = null;
		String[] lines = text.split("\n", -1);
		int depth = 0;
		for (String t : Sql.tokens(text)) {
			if ((t.startsWith("'") || t.startsWith("\"")) && (t.length() < 2 || t.charAt(t.length() - 1) != t.charAt(0))) {
				msg = "PLS-00103: Encountered the symbol \"end-of-file\" when expecting one of the following: quoted string end";
			}
			if (t.startsWith("/*") && !t.endsWith("*/")) {
				msg = "PLS-00103: Encountered the symbol \"end-of-file\" when expecting one of the following: end of comment";
			}
			depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
		}
		String code = Sql.head(text);
		if (msg == null && depth != 0) {
			msg = "PLS-00103: Encountered the symbol \"end-of-file\" when expecting one of the following: ( ) , ;";
		}
		if (msg == null && !type.startsWith("JAVA") && !type.equals("TYPE") && !code.matches("(?s).*\\bEND\\b(?: \"?[\\w$#]+\"?)? ?;?$")) {
			msg = "PLS-00103: Encountered the symbol \"end-of-file\" when expecting one of the following: begin end";
		}
		if (msg == null && type.equals("TYPE") && !code.matches("(?s).*\\b(AS|IS) (OBJECT|TABLE|VARRAY|VARYING ARRAY|REF|\\w+ OBJECT|UNDER)\\b.*|.*\\bUNDER\\b.*")
				&& !code.matches("(?s)TYPE " + QID + " ?(FORCE)? ?;?$")) {
			msg = "PLS-00103: Encountered the symbol \"" + code.replaceAll("(?s)^TYPE \\S+ ?", "").split(" ")[0] + "\" when expecting one of the following: as is under";
		}
		if (msg == null) {
			return false;
		}
		Special.update(s, "INSERT INTO SYS.STANDIN_ERRORS VALUES (?, ?, ?, 1, ?, ?, ?, 'ERROR', 103)", owner, name, type, lines.length,
				lines[lines.length - 1].length() + 1, msg);
		return true;
	}

	private static void alter(Session s, String type, String[] n, String rest) throws SQLException {
		if (type.equals("TRIGGER") && rest.matches("(ENABLE|DISABLE)")) {
			if (Special.update(s, "UPDATE SYS.STANDIN_TRIGGERS SET STATUS = ? WHERE OWNER = ? AND TRIGGER_NAME = ?", rest + "D", n[0], n[1]) == 0) {
				throw Errors.ora(4080, "trigger '" + n[1] + "' does not exist");
			}
			afterDdl(s, "");
			return;
		}
		Matcher rn = Pattern.compile("RENAME TO " + QID).matcher(rest);
		if (type.equals("TRIGGER") && rn.matches()) {
			String to = Sql.name(rn.group(1));
			if (Special.count(s, "SELECT COUNT(*) FROM SYS.STANDIN_TRIGGERS WHERE OWNER = ? AND TRIGGER_NAME = ?", n[0], n[1]) == 0) {
				throw Errors.ora(4080, "trigger '" + n[1] + "' does not exist");
			}
			Special.update(s, "UPDATE SYS.STANDIN_TRIGGERS SET TRIGGER_NAME = ? WHERE OWNER = ? AND TRIGGER_NAME = ?", to, n[0], n[1]);
			for (String t : new String[] { "STANDIN_SOURCE SET NAME = ? WHERE OWNER = ? AND NAME = ?", "STANDIN_ERRORS SET NAME = ? WHERE OWNER = ? AND NAME = ?",
					"STANDIN_OBJECTS SET OBJECT_NAME = ?, LAST_DDL_TIME = LOCALTIMESTAMP(0) WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = 'TRIGGER'" }) {
				Special.update(s, "UPDATE SYS." + t + (t.startsWith("STANDIN_OBJ") ? "" : " AND TYPE = 'TRIGGER'"), to, n[0], n[1]);
			}
			afterDdl(s, "");
			return;
		}
		Matcher c = Pattern.compile("COMPILE( DEBUG)?( PACKAGE| SPECIFICATION| BODY)?( REUSE SETTINGS)?").matcher(rest);
		if (!c.matches()) {
			throw Errors.ora(922, "missing or invalid option");
		}
		boolean debug = c.group(1) != null;
		List<String> types = new ArrayList<>();
		String part = c.group(2) == null ? "" : c.group(2).trim();
		if (type.equals("VIEW") || type.equals("MATERIALIZED VIEW")) {
			if (Special.count(s, "SELECT COUNT(*) FROM SYS.ALL_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", n[0], n[1], type) == 0) {
				throw Errors.ora(4043, "object " + n[1] + " does not exist");
			}
			Special.update(s, "UPDATE SYS.STANDIN_OBJECTS SET LAST_DDL_TIME = LOCALTIMESTAMP(0), STATUS = 'VALID' WHERE OWNER = ? AND OBJECT_NAME = ?"
					+ " AND OBJECT_TYPE = ?", n[0], n[1], type);
			afterDdl(s, "");
			return;
		}
		if (!part.equals("BODY")) {
			types.add(type.equals("JAVA CLASS") ? "JAVA SOURCE" : type);
		}
		if ((type.equals("PACKAGE") || type.equals("TYPE")) && !part.equals("SPECIFICATION")) {
			types.add(type + " BODY");
		}
		boolean found = false;
		for (String t : types) {
			StringBuilder text = new StringBuilder();
			for (String[] line : Special.rows(s, "SELECT TEXT FROM SYS.STANDIN_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = ? ORDER BY LINE", n[0], n[1], t)) {
				text.append(line[0]);
			}
			if (text.length() == 0) {
				continue;
			}
			found = true;
			boolean errors = check(s, n[0], n[1], t, text.toString());
			register(s, n[0], n[1], t, errors ? "INVALID" : "VALID", debug);
			if (t.equals("JAVA SOURCE")) {
				register(s, n[0], n[1], "JAVA CLASS", errors ? "INVALID" : "VALID", debug);
			}
		}
		if (!found) {
			throw Errors.ora(4043, "object " + n[1] + " does not exist");
		}
		afterDdl(s, "");
	}

	private static final Pattern SIGNATURE = Pattern.compile("(?i)\\b(PROCEDURE|FUNCTION)\\s+(\"[^\"]+\"|[\\w$#]+)");

	/** ALL_ARGUMENTS rows from the unit's header (standalone) or its specification's subprograms (package). */
	private static void arguments(Session s, String owner, String name, String type, String text, long id) throws SQLException {
		List<String> toks = new ArrayList<>();
		for (String t : Sql.tokens(text)) {
			if (!Sql.isBlank(t)) {
				toks.add(t);
			}
		}
		Map<String, Integer> overloads = new LinkedHashMap<>();
		List<Object[]> subs = new ArrayList<>();
		int depth = 0;
		int level = 0;
		for (int i = 0; i < toks.size(); i++) {
			String u = toks.get(i).toUpperCase(Locale.ROOT);
			depth += toks.get(i).equals("(") ? 1 : toks.get(i).equals(")") ? -1 : 0;
			if (depth == 0 && (u.equals("PROCEDURE") || u.equals("FUNCTION")) && i + 1 < toks.size() && (type.equals("PACKAGE") ? level == 0 : subs.isEmpty())) {
				String sub = Sql.name(toks.get(i + 1));
				if (!type.equals("PACKAGE") && i + 3 < toks.size() && toks.get(i + 2).equals(".")) {
					sub = Sql.name(toks.get(i + 3));
					i += 2;
				}
				overloads.merge(sub, 1, Integer::sum);
				subs.add(new Object[] { sub, u, i + 2 });
				if (!type.equals("PACKAGE")) {
					break;
				}
			}
			if (type.equals("PACKAGE") && depth == 0 && u.matches("BEGIN|CASE|LOOP|IF")) {
				level++;
			}
		}
		Map<String, Integer> seen = new LinkedHashMap<>();
		for (Object[] sub : subs) {
			String sname = (String) sub[0];
			int at = (Integer) sub[2];
			String overload = overloads.get(sname) > 1 ? String.valueOf(seen.merge(sname, 1, Integer::sum)) : null;
			List<String[]> args = new ArrayList<>();
			if (at < toks.size() && toks.get(at).equals("(")) {
				int close = closing(toks, at);
				List<String> cur = new ArrayList<>();
				int d = 0;
				for (int k = at + 1; k < close; k++) {
					String t = toks.get(k);
					d += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
					if (t.equals(",") && d == 0) {
						args.add(argument(cur));
						cur.clear();
					} else {
						cur.add(t);
					}
				}
				args.add(argument(cur));
				at = close + 1;
			}
			int seq = 0;
			String pkg = type.equals("PACKAGE") ? name : null;
			String obj = sname;
			if (sub[1].equals("FUNCTION") && at + 1 < toks.size() && toks.get(at).equalsIgnoreCase("RETURN")) {
				String rt = Sql.name(toks.get(at + 1));
				Special.update(s, "INSERT INTO SYS.STANDIN_ARGUMENTS VALUES (?, ?, ?, ?, ?, NULL, 0, ?, 0, ?, 'OUT', ?, 'N')", owner, obj, pkg, id, overload,
						++seq, dataType(rt), rt);
			}
			if (args.isEmpty() && sub[1].equals("PROCEDURE")) {
				Special.update(s, "INSERT INTO SYS.STANDIN_ARGUMENTS VALUES (?, ?, ?, ?, ?, NULL, 1, 0, 0, NULL, 'IN', NULL, 'N')", owner, obj, pkg, id, overload);
			}
			for (int k = 0; k < args.size(); k++) {
				String[] a = args.get(k);
				Special.update(s, "INSERT INTO SYS.STANDIN_ARGUMENTS VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?)", owner, obj, pkg, id, overload, a[0], k + 1,
						++seq, dataType(a[2]), a[1], a[2], a[3]);
			}
		}
	}

	private static int closing(List<String> toks, int open) {
		int depth = 0;
		for (int i = open; i < toks.size(); i++) {
			depth += toks.get(i).equals("(") ? 1 : toks.get(i).equals(")") ? -1 : 0;
			if (depth == 0) {
				return i;
			}
		}
		return toks.size() - 1;
	}

	private static String[] argument(List<String> t) {
		String name = t.isEmpty() ? null : Sql.name(t.get(0));
		String mode = "IN";
		int i = 1;
		if (i < t.size() && t.get(i).equalsIgnoreCase("IN")) {
			i++;
			if (i < t.size() && t.get(i).equalsIgnoreCase("OUT")) {
				mode = "IN/OUT";
				i++;
			}
		} else if (i < t.size() && t.get(i).equalsIgnoreCase("OUT")) {
			mode = "OUT";
			i++;
		}
		if (i < t.size() && t.get(i).equalsIgnoreCase("NOCOPY")) {
			i++;
		}
		StringBuilder type = new StringBuilder();
		boolean defaulted = false;
		for (; i < t.size(); i++) {
			if (t.get(i).equalsIgnoreCase("DEFAULT") || t.get(i).equals(":")) {
				defaulted = true;
				break;
			}
			if (t.get(i).equals("(")) {
				break;
			}
			type.append(type.length() > 0 && Sql.isWord(t.get(i)) && Sql.isWord(type.substring(type.length() - 1)) ? " " : "").append(t.get(i));
		}
		return new String[] { name, mode, Session.upper(type.toString()), defaulted ? "Y" : "N" };
	}

	private static String dataType(String pls) {
		if (pls == null) {
			return null;
		}
		switch (pls.replaceAll("[%(].*", "")) {
			case "VARCHAR2": case "VARCHAR": case "STRING":
				return "VARCHAR2";
			case "NUMBER": case "INTEGER": case "INT": case "PLS_INTEGER": case "BINARY_INTEGER": case "NATURAL": case "POSITIVE":
				return pls.startsWith("NUMBER") ? "NUMBER" : pls.contains("INTEGER") && !pls.equals("INTEGER") ? "BINARY_INTEGER" : "NUMBER";
			case "DATE": case "CLOB": case "BLOB": case "BOOLEAN": case "CHAR": case "RAW": case "TIMESTAMP":
				return pls.replaceAll("[%(].*", "");
			case "SYS_REFCURSOR":
				return "REF CURSOR";
			default:
				return pls.contains("%") ? null : "OBJECT";
		}
	}

	private static final Pattern TRIGGER = Pattern.compile("TRIGGER " + QID + " (BEFORE|AFTER|INSTEAD OF|FOR) (.*?) ON " + QID
			+ "( REFERENCING .*?)?( FOR EACH ROW)?( (?:ENABLE|DISABLE))?(?: WHEN ?\\((.*?)\\))? ?(DECLARE|BEGIN|CALL|COMPOUND)\\b.*", Pattern.DOTALL);

	private static void trigger(Session s, String[] n, String text) throws SQLException {
		String head = Sql.head(text);
		Matcher m = TRIGGER.matcher(head);
		if (!m.matches()) {
			Special.update(s, "INSERT INTO SYS.STANDIN_TRIGGERS(OWNER, TRIGGER_NAME, STATUS, TRIGGER_BODY) VALUES (?, ?, 'ENABLED', ?)", n[0], n[1], text);
			return;
		}
		String[] table = s.qualified(m.group(4));
		boolean schemaLevel = m.group(4).matches("(?i)(\\S+\\.)?SCHEMA|DATABASE");
		String events = m.group(3).replaceAll(" OF .*?( OR |$)", "$1");
		String col = m.group(3).contains(" OF ") ? m.group(3).replaceAll(".* OF (.*?)( OR .*|$)", "$1") : null;
		String timing = m.group(2).equals("FOR") ? "COMPOUND" : m.group(2) + (m.group(6) != null ? " EACH ROW" : " STATEMENT");
		String base = schemaLevel ? (m.group(4).endsWith("DATABASE") ? "DATABASE" : "SCHEMA")
				: Special.count(s, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", table[0], table[1]) > 0 ? "VIEW" : "TABLE";
		int body = Special.indexOfWord(text, m.group(9), 0);
		Special.update(s, "INSERT INTO SYS.STANDIN_TRIGGERS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", n[0], n[1], timing, events,
				schemaLevel ? null : table[0], base, schemaLevel ? null : table[1], col,
				m.group(5) == null ? "REFERENCING NEW AS NEW OLD AS OLD" : m.group(5).trim(), m.group(8),
				" DISABLE".equals(m.group(7)) ? "DISABLED" : "ENABLED", head.substring("TRIGGER ".length(), Math.max(head.indexOf(" ON "), 8)),
				body < 0 ? text : text.substring(body));
	}

	/** Dependencies: the existing objects the unit's text names, in its own schema, by schema-qualified name or public synonym. */
	static void depends(Session s, String owner, String name, String type, String text) throws SQLException {
		Special.update(s, "DELETE FROM SYS.STANDIN_DEPENDENCIES WHERE OWNER = ? AND NAME = ? AND TYPE = ?", owner, name, type);
		Set<String> words = new HashSet<>();
		List<String> toks = new ArrayList<>();
		for (String t : Sql.tokens(text)) {
			if (!Sql.isBlank(t)) {
				toks.add(t);
			}
		}
		for (int i = 0; i < toks.size(); i++) {
			if (Sql.isWord(toks.get(i)) || toks.get(i).startsWith("\"")) {
				String w = Sql.name(toks.get(i));
				words.add(owner + "." + w);
				words.add("PUBLIC." + w);
				if (i + 2 < toks.size() && toks.get(i + 1).equals(".")) {
					words.add(w + "." + Sql.name(toks.get(i + 2)));
				}
			}
		}
		Set<String> done = new HashSet<>();
		for (String[] o : Special.rows(s, "SELECT OWNER, OBJECT_NAME, OBJECT_TYPE FROM SYS.STANDIN_OBJECTS WHERE OBJECT_TYPE IN"
				+ " ('TABLE', 'VIEW', 'SEQUENCE', 'SYNONYM', 'PROCEDURE', 'FUNCTION', 'PACKAGE', 'TYPE', 'MATERIALIZED VIEW')")) {
			String key = o[0] + "." + o[1];
			boolean self = o[0].equals(owner) && o[1].equals(name);
			if (words.contains(key) && (!self || type.endsWith(" BODY") && type.startsWith(o[2])) && done.add(key + "." + o[2])) {
				Special.update(s, "INSERT INTO SYS.STANDIN_DEPENDENCIES VALUES (?, ?, ?, ?, ?, ?)", owner, name, type, o[0], o[1], o[2]);
			}
		}
	}

	/* ---------------- DBMS_METADATA.GET_DDL ---------------- */

	static String ddl(Session s, String type, String name, String schema) throws SQLException {
		String owner = schema == null ? s.schema : schema;
		String t = type.replace('_', ' ');
		String q = Sql.quote(owner) + "." + Sql.quote(name);
		StringBuilder sb = new StringBuilder("\n  ");
		switch (t) {
			case "TABLE":
			case "CLUSTER": {
				List<String[]> cols = Special.rows(s, "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, DATA_DEFAULT"
						+ " FROM SYS.STANDIN_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID", owner, name);
				boolean cluster = Special.count(s, "SELECT COUNT(*) FROM SYS.STANDIN_CLUSTERS WHERE OWNER = ? AND CLUSTER_NAME = ?", owner, name) > 0;
				if (cols.isEmpty() || cluster != t.equals("CLUSTER")) {
					break;
				}
				sb.append("CREATE ").append(t).append(' ').append(q).append(" \n   (");
				for (int i = 0; i < cols.size(); i++) {
					String[] c = cols.get(i);
					sb.append(i > 0 ? ", \n\t" : "\t").append(Sql.quote(c[0])).append(' ').append(c[1]);
					if (c[1].matches("VARCHAR2|CHAR|RAW")) {
						sb.append('(').append(c[2]).append(')');
					} else if (c[1].equals("NUMBER") && c[3] != null) {
						sb.append('(').append(c[3]).append(',').append(c[4] == null ? "0" : c[4]).append(')');
					} else if (c[1].equals("NUMBER") && "0".equals(c[4])) {
						sb.append("(*,0)");
					}
					if (c[6] != null) {
						sb.append(" DEFAULT ").append(c[6]);
					}
					if ("N".equals(c[5]) && !cluster) {
						sb.append(" NOT NULL ENABLE");
					}
				}
				if (!cluster) {
					for (String[] k : Special.rows(s, "SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE, SEARCH_CONDITION, R_OWNER, R_CONSTRAINT_NAME, DELETE_RULE, STATUS"
							+ " FROM SYS.ALL_CONSTRAINTS WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY CONSTRAINT_TYPE DESC, CONSTRAINT_NAME", owner, name)) {
						sb.append(", \n\t CONSTRAINT ").append(Sql.quote(k[0])).append(' ');
						String cols2 = columns(s, owner, k[0]);
						switch (k[1]) {
							case "P":
								sb.append("PRIMARY KEY (").append(cols2).append(')');
								break;
							case "U":
								sb.append("UNIQUE (").append(cols2).append(')');
								break;
							case "R":
								List<String[]> r = Special.rows(s, "SELECT TABLE_NAME FROM SYS.ALL_CONSTRAINTS WHERE OWNER = ? AND CONSTRAINT_NAME = ?", k[3], k[4]);
								sb.append("FOREIGN KEY (").append(cols2).append(")\n\t  REFERENCES ").append(Sql.quote(k[3])).append('.')
										.append(Sql.quote(r.isEmpty() ? "" : r.get(0)[0])).append(" (").append(columns(s, k[3], k[4])).append(')');
								if (k[5] != null && !"NO ACTION".equals(k[5])) {
									sb.append(" ON DELETE ").append(k[5]);
								}
								break;
							default:
								sb.append("CHECK (").append(k[2]).append(')');
						}
						sb.append("DISABLED".equals(k[6]) ? " DISABLE" : " ENABLE");
					}
				}
				sb.append("\n   ) ");
				if (cluster) {
					List<String[]> c = Special.rows(s, "SELECT CLUSTER_TYPE, KEY_SIZE, HASHKEYS, HASH_EXPRESSION, SINGLE_TABLE FROM SYS.STANDIN_CLUSTERS"
							+ " WHERE OWNER = ? AND CLUSTER_NAME = ?", owner, name);
					String[] k = c.get(0);
					if (k[1] != null) {
						sb.append("SIZE ").append(k[1]).append(' ');
					}
					if ("HASH".equals(k[0])) {
						sb.append("\n  ").append("Y".equals(k[4]) ? "SINGLE TABLE " : "").append("HASHKEYS ").append(k[2]);
						if (k[3] != null) {
							sb.append(" HASH IS ").append(k[3]);
						}
					}
				} else {
					List<String[]> cl = Special.rows(s, "SELECT CLUSTER_NAME, CLU_COLUMN_NAME, TAB_COLUMN_NAME FROM SYS.STANDIN_CLU_COLUMNS"
							+ " WHERE OWNER = ? AND TABLE_NAME = ?", owner, name);
					if (!cl.isEmpty()) {
						sb.append("\n  CLUSTER ").append(Sql.quote(owner)).append('.').append(Sql.quote(cl.get(0)[0])).append(" (");
						for (int i = 0; i < cl.size(); i++) {
							sb.append(i > 0 ? ", " : "").append(Sql.quote(cl.get(i)[2]));
						}
						sb.append(')');
					}
				}
				return sb.toString();
			}
			case "VIEW": {
				List<String[]> v = Special.rows(s, "SELECT TEXT FROM SYS.ALL_VIEWS WHERE OWNER = ? AND VIEW_NAME = ?", owner, name);
				if (v.isEmpty()) {
					break;
				}
				return sb.append("CREATE OR REPLACE FORCE VIEW ").append(q).append(" AS \n  ").append(v.get(0)[0]).toString();
			}
			case "SEQUENCE": {
				List<String[]> v = Special.rows(s, "SELECT MIN_VALUE, MAX_VALUE, INCREMENT_BY, LAST_NUMBER, CACHE_SIZE, CYCLE_FLAG FROM SYS.ALL_SEQUENCES"
						+ " WHERE SEQUENCE_OWNER = ? AND SEQUENCE_NAME = ?", owner, name);
				if (v.isEmpty()) {
					break;
				}
				String[] x = v.get(0);
				return sb.append("CREATE SEQUENCE  ").append(q).append("  MINVALUE ").append(x[0]).append(" MAXVALUE ").append(x[1])
						.append(" INCREMENT BY ").append(x[2]).append(" START WITH ").append(x[3]).append("0".equals(x[4]) ? " NOCACHE " : " CACHE " + x[4] + " ")
						.append(" NOORDER ").append("Y".equals(x[5]) ? " CYCLE " : " NOCYCLE ").toString();
			}
			case "INDEX": {
				List<String[]> v = Special.rows(s, "SELECT TABLE_OWNER, TABLE_NAME, UNIQUENESS FROM SYS.ALL_INDEXES WHERE OWNER = ? AND INDEX_NAME = ?", owner, name);
				if (v.isEmpty()) {
					break;
				}
				StringBuilder cols = new StringBuilder();
				for (String[] c : Special.rows(s, "SELECT COLUMN_NAME, DESCEND FROM SYS.ALL_IND_COLUMNS WHERE INDEX_OWNER = ? AND INDEX_NAME = ? ORDER BY COLUMN_POSITION",
						owner, name)) {
					cols.append(cols.length() > 0 ? ", " : "").append(Sql.quote(c[0])).append(' ').append(c[1]);
				}
				return sb.append("CREATE ").append("UNIQUE".equals(v.get(0)[2]) ? "UNIQUE " : "").append("INDEX ").append(q).append(" ON ")
						.append(Sql.quote(v.get(0)[0])).append('.').append(Sql.quote(v.get(0)[1])).append(" (").append(cols).append(") ").toString();
			}
			case "SYNONYM": {
				List<String[]> v = Special.rows(s, "SELECT TABLE_OWNER, TABLE_NAME, DB_LINK FROM SYS.ALL_SYNONYMS WHERE OWNER = ? AND SYNONYM_NAME = ?", owner, name);
				if (v.isEmpty()) {
					break;
				}
				return sb.append("CREATE OR REPLACE ").append(owner.equals("PUBLIC") ? "PUBLIC SYNONYM " + Sql.quote(name) : "SYNONYM " + q).append(" FOR ")
						.append(Sql.quote(v.get(0)[0])).append('.').append(Sql.quote(v.get(0)[1])).append(v.get(0)[2] == null ? "" : "@" + v.get(0)[2]).toString();
			}
			case "DB LINK": {
				List<String[]> v = Special.rows(s, "SELECT USERNAME, HOST FROM SYS.ALL_DB_LINKS WHERE OWNER = ? AND DB_LINK = ?", owner, name);
				if (v.isEmpty()) {
					break;
				}
				return sb.append("CREATE ").append(owner.equals("PUBLIC") ? "PUBLIC " : "").append("DATABASE LINK ").append(Sql.quote(name))
						.append(v.get(0)[0] == null ? "" : "\n   CONNECT TO " + Sql.quote(v.get(0)[0]) + " IDENTIFIED BY VALUES ':1'")
						.append(v.get(0)[1] == null ? "" : "\n   USING " + Sql.literal(v.get(0)[1])).toString();
			}
			case "MATERIALIZED VIEW": {
				List<String[]> v = Special.rows(s, "SELECT QUERY, REFRESH_METHOD, REFRESH_MODE, BUILD_MODE FROM SYS.ALL_MVIEWS WHERE OWNER = ? AND MVIEW_NAME = ?",
						owner, name);
				if (v.isEmpty()) {
					break;
				}
				return sb.append("CREATE MATERIALIZED VIEW ").append(q).append("\n  BUILD ").append(v.get(0)[3]).append("\n  REFRESH ").append(v.get(0)[1])
						.append(" ON ").append(v.get(0)[2]).append("\n  AS ").append(v.get(0)[0]).toString();
			}
			case "PROCEDURE": case "FUNCTION": case "PACKAGE": case "PACKAGE BODY": case "TYPE": case "TYPE BODY": case "TRIGGER": case "JAVA SOURCE": {
				List<String> types = new ArrayList<>();
				types.add(t);
				if (t.equals("PACKAGE") || t.equals("TYPE")) {
					types.add(t + " BODY");
				}
				StringBuilder out = new StringBuilder();
				for (String u : types) {
					StringBuilder text = new StringBuilder();
					for (String[] l : Special.rows(s, "SELECT TEXT FROM SYS.ALL_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = ? ORDER BY LINE", owner, name, u)) {
						text.append(l[0]);
					}
					if (text.length() > 0) {
						out.append("\n  CREATE OR REPLACE ").append(u.equals("JAVA SOURCE") ? "AND COMPILE JAVA SOURCE NAMED " + q + " AS \n" : "").append(text)
								.append(u.equals("JAVA SOURCE") ? "" : "\n/\n");
					}
				}
				if (out.length() == 0) {
					break;
				}
				return out.toString();
			}
			default:
				throw Errors.ora(31600, "invalid input value " + type + " for parameter OBJECT_TYPE in function GET_DDL");
		}
		throw Errors.ora(31603, "object \"" + name + "\" of type " + type + " not found in schema \"" + owner + "\"");
	}

	private static String columns(Session s, String owner, String constraint) throws SQLException {
		StringBuilder sb = new StringBuilder();
		for (String[] c : Special.rows(s, "SELECT COLUMN_NAME FROM SYS.ALL_CONS_COLUMNS WHERE OWNER = ? AND CONSTRAINT_NAME = ? ORDER BY POSITION", owner, constraint)) {
			sb.append(sb.length() > 0 ? ", " : "").append(Sql.quote(c[0]));
		}
		return sb.toString();
	}
}
