/*
 * Stands in for the Oracle server's handling of the statements H2 has no counterpart for: users, synonyms,
 * database links, materialized views, clusters, constraint enable/disable, ANALYZE, grants of system privileges,
 * ALTER SESSION / ALTER SYSTEM KILL SESSION, RENAME, EXPLAIN PLAN (from H2's own plan), and (through Catalog and Block)
 * PL/SQL units and anonymous blocks.
 */
package oracle.jdbc.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Special {

	private static final String ID = "(\"[^\"]+\"|[\\w$#]+)";
	private static final String QID = "((?:\"[^\"]+\"|[\\w$#]+)(?:\\.(?:\"[^\"]+\"|[\\w$#]+))?)";
	private static final Pattern SPECIAL = Pattern.compile("(BEGIN|DECLARE|CALL)\\b"
			+ "|CREATE (OR REPLACE )?((NON)?EDITIONABLE |EDITIONING )?(PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER|JAVA|AND (RESOLVE|COMPILE)( NOFORCE)? JAVA)\\b"
			+ "|ALTER (PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER|JAVA|VIEW|MATERIALIZED VIEW)\\b"
			+ "|DROP (PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER|JAVA)\\b"
			+ "|(CREATE|ALTER|DROP) USER\\b|CREATE (OR REPLACE )?(PUBLIC )?SYNONYM\\b|DROP (PUBLIC )?SYNONYM\\b"
			+ "|(CREATE|DROP) (SHARED )?(PUBLIC )?DATABASE LINK\\b|(CREATE|DROP) (MATERIALIZED VIEW|SNAPSHOT)\\b|(CREATE|DROP) CLUSTER\\b"
			+ "|CREATE (GLOBAL TEMPORARY )?TABLE .*\\) ?CLUSTER \\S+ ?\\(|CREATE (UNIQUE |BITMAP )?INDEX .* ON CLUSTER\\b"
			+ "|CREATE (OR REPLACE )?((NO )?FORCE )?VIEW\\b"
			+ "|ALTER SYSTEM\\b|ALTER SESSION\\b|ALTER TABLE \\S+ (ENABLE|DISABLE) (NOVALIDATE |VALIDATE )?(CONSTRAINT|ALL TRIGGERS)\\b"
			+ "|ALTER TABLE\\b|DROP TABLE\\b|ANALYZE\\b|GRANT\\b|REVOKE\\b|EXPLAIN PLAN\\b|RENAME\\b|COMMIT( WORK)?$|ROLLBACK( WORK)?$", Pattern.DOTALL);

	private static final String RESERVED = " ACCESS ADD ALL ALTER AND ANY AS ASC AUDIT BETWEEN BY CHAR CHECK CLUSTER COLUMN COMMENT COMPRESS CONNECT"
			+ " CREATE CURRENT DATE DECIMAL DEFAULT DELETE DESC DISTINCT DROP ELSE EXCLUSIVE EXISTS FILE FLOAT FOR FROM GRANT GROUP HAVING"
			+ " IDENTIFIED IMMEDIATE IN INCREMENT INDEX INITIAL INSERT INTEGER INTERSECT INTO IS LEVEL LIKE LOCK LONG MAXEXTENTS MINUS"
			+ " MLSLABEL MODE MODIFY NOAUDIT NOCOMPRESS NOT NOWAIT NULL NUMBER OF OFFLINE ON ONLINE OPTION OR ORDER PCTFREE PRIOR PUBLIC"
			+ " RAW RENAME RESOURCE REVOKE ROW ROWID ROWNUM ROWS SELECT SESSION SET SHARE SIZE SMALLINT START SUCCESSFUL SYNONYM SYSDATE"
			+ " TABLE THEN TO TRIGGER UID UNION UNIQUE UPDATE USER VALIDATE VALUES VARCHAR VARCHAR2 VIEW WHENEVER WHERE WITH ";

	private Special() {
	}

	static boolean isSpecial(String head) {
		return SPECIAL.matcher(head).lookingAt();
	}

	static Session.Outcome run(Session s, String source, String head, Map<Integer, Object> params, Map<Integer, Integer> outTypes)
			throws SQLException {
		Session.Outcome o = new Session.Outcome();
		Matcher m;
		if (head.matches("(BEGIN|DECLARE|CALL)\\b.*")) {
			Block.run(s, source, params, outTypes, o);
		} else if (head.matches("(CREATE|ALTER|DROP) (OR REPLACE )?((NON)?EDITIONABLE |EDITIONING )?(PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER|JAVA|AND |VIEW |MATERIALIZED VIEW ).*")
				&& !head.matches("CREATE (OR REPLACE )?((NO )?FORCE )?VIEW\\b.*") && !head.matches("(CREATE|DROP) MATERIALIZED VIEW\\b.*")) {
			Catalog.unitDdl(s, source, head, o);
		} else if ((m = Pattern.compile("CREATE USER " + ID + " IDENTIFIED BY (\\S+).*").matcher(head)).matches()) {
			String name = Sql.name(m.group(1));
			exec(s, "CREATE USER " + Sql.quote(name) + " PASSWORD " + Sql.literal(password(source)) + " ADMIN");
			exec(s, "CREATE SCHEMA IF NOT EXISTS " + Sql.quote(name) + " AUTHORIZATION " + Sql.quote(name));
			update(s, "DELETE FROM SYS.USER$ WHERE NAME = ?", name);
			update(s, "INSERT INTO SYS.USER$ VALUES ((SELECT COALESCE(MAX(USER#), 1) + 1 FROM SYS.USER$), ?, 1, LOCALTIMESTAMP(0), LOCALTIMESTAMP(0))", name);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("ALTER USER " + ID + "( IDENTIFIED BY .*)?.*").matcher(head)).matches()) {
			String name = Sql.name(m.group(1));
			requireUser(s, name);
			if (m.group(2) != null) {
				exec(s, "ALTER USER " + Sql.quote(name) + " SET PASSWORD " + Sql.literal(password(source)));
				update(s, "UPDATE SYS.USER$ SET PTIME = LOCALTIMESTAMP(0) WHERE NAME = ?", name);
			}
			o.updateCount = 0;
		} else if ((m = Pattern.compile("DROP USER " + ID + "( CASCADE)?").matcher(head)).matches()) {
			String name = Sql.name(m.group(1));
			requireUser(s, name);
			if (m.group(2) == null && count(s, "SELECT COUNT(*) FROM SYS.ALL_OBJECTS WHERE OWNER = ?", name) > 0) {
				throw Errors.ora(1922, "CASCADE must be specified to drop '" + name + "'");
			}
			exec(s, "DROP SCHEMA IF EXISTS " + Sql.quote(name) + " CASCADE");
			exec(s, "DROP USER " + Sql.quote(name));
			for (String t : new String[] { "STANDIN_OBJECTS", "STANDIN_SOURCE", "STANDIN_ERRORS", "STANDIN_TRIGGERS", "STANDIN_ARGUMENTS",
					"STANDIN_SYNONYMS", "STANDIN_MVIEWS", "STANDIN_VIEWS", "STANDIN_CLUSTERS", "STANDIN_CLU_COLUMNS", "STANDIN_DEPENDENCIES",
					"STANDIN_DISABLED", "STANDIN_DISABLED_COLUMNS" }) {
				update(s, "DELETE FROM SYS." + t + " WHERE OWNER = ?", name);
			}
			update(s, "DELETE FROM SYS.LINK$ WHERE OWNER# = (SELECT USER# FROM SYS.USER$ WHERE NAME = ?)", name);
			update(s, "DELETE FROM SYS.USER$ WHERE NAME = ?", name);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE (OR REPLACE )?(PUBLIC )?SYNONYM " + QID + " FOR " + QID + "(?:@" + QID + ")?").matcher(head)).matches()) {
			synonym(s, m.group(2) != null, m.group(1) != null, m.group(3), m.group(4), m.group(5));
			o.updateCount = 0;
		} else if ((m = Pattern.compile("DROP (PUBLIC )?SYNONYM " + QID + "( FORCE)?").matcher(head)).matches()) {
			String[] n = m.group(1) != null ? new String[] { "PUBLIC", Sql.name(m.group(2)) } : s.qualified(m.group(2));
			if (count(s, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_SCHEMA = ? AND SYNONYM_NAME = ?", n) > 0) {
				exec(s, "DROP SYNONYM " + Sql.quote(n[0]) + "." + Sql.quote(n[1]));
			} else if (update(s, "DELETE FROM SYS.STANDIN_SYNONYMS WHERE OWNER = ? AND SYNONYM_NAME = ?", n) == 0) {
				throw Errors.ora(m.group(1) != null ? 1432 : 1434, (m.group(1) != null ? "public " : "private ") + "synonym to be dropped does not exist");
			}
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE (SHARED )?(PUBLIC )?DATABASE LINK " + QID + "(?: CONNECT TO " + ID + " IDENTIFIED BY (\\S+))?(?: USING ('.*'))?").matcher(head)).matches()) {
			String owner = m.group(2) != null ? "PUBLIC" : s.schema;
			String name = upperName(m.group(3));
			if (count(s, "SELECT COUNT(*) FROM SYS.ALL_DB_LINKS WHERE OWNER = ? AND DB_LINK = ?", owner, name) > 0) {
				throw Errors.ora(2011, "duplicate database link name");
			}
			update(s, "INSERT INTO SYS.LINK$ VALUES ((SELECT USER# FROM SYS.USER$ WHERE NAME = ?), ?, LOCALTIMESTAMP(0), ?, ?, ?, 0)", owner, name,
					m.group(6) == null ? null : Sql.unliteral(m.group(6)), m.group(4) == null ? null : Sql.name(m.group(4)),
					m.group(5) == null ? null : Sql.name(m.group(5)));
			Catalog.register(s, owner, name, "DATABASE LINK", "VALID", false);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("DROP (PUBLIC )?DATABASE LINK " + QID).matcher(head)).matches()) {
			String owner = m.group(1) != null ? "PUBLIC" : s.schema;
			String name = upperName(m.group(2));
			if (update(s, "DELETE FROM SYS.LINK$ WHERE OWNER# = (SELECT USER# FROM SYS.USER$ WHERE NAME = ?) AND NAME = ?", owner, name) == 0) {
				throw Errors.ora(2024, "database link not found");
			}
			update(s, "DELETE FROM SYS.STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = 'DATABASE LINK'", owner, name);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE (MATERIALIZED VIEW|SNAPSHOT) " + QID + "(.*?) AS (SELECT|WITH)\\b.*").matcher(head)).matches()) {
			String[] n = s.qualified(m.group(2));
			String query = source.substring(indexOfWord(source, "AS", indexOfWord(source, m.group(1).split(" ")[0], 0)) + 2).trim();
			exec(s, "CREATE TABLE " + Sql.quote(n[0]) + "." + Sql.quote(n[1]) + " AS " + Sql.translate(query).sql);
			Matcher r = Pattern.compile("REFRESH (FAST|COMPLETE|FORCE)?\\s*(ON (DEMAND|COMMIT))?").matcher(m.group(3));
			boolean refresh = r.find();
			update(s, "INSERT INTO SYS.STANDIN_MVIEWS VALUES (?, ?, ?, ?, ?, ?, LOCALTIMESTAMP(0))", n[0], n[1], query,
					refresh && r.group(3) != null ? r.group(3) : "DEMAND", refresh && r.group(1) != null ? r.group(1) : "FORCE",
					m.group(3).contains("BUILD DEFERRED") ? "DEFERRED" : "IMMEDIATE");
			Catalog.register(s, n[0], n[1], "MATERIALIZED VIEW", "VALID", false);
			Catalog.afterDdl(s, "");
			o.updateCount = 0;
		} else if ((m = Pattern.compile("DROP (MATERIALIZED VIEW|SNAPSHOT) " + QID).matcher(head)).matches()) {
			String[] n = s.qualified(m.group(2));
			if (update(s, "DELETE FROM SYS.STANDIN_MVIEWS WHERE OWNER = ? AND MVIEW_NAME = ?", n) == 0) {
				throw Errors.ora(12003, "materialized view \"" + n[0] + "\".\"" + n[1] + "\" does not exist");
			}
			update(s, "DELETE FROM SYS.STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = 'MATERIALIZED VIEW'", n);
			exec(s, "DROP TABLE " + Sql.quote(n[0]) + "." + Sql.quote(n[1]));
			Catalog.afterDdl(s, "");
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE CLUSTER " + QID + " ?(\\(.*\\))(.*)").matcher(head)).matches()) {
			String[] n = s.qualified(m.group(1));
			List<String> toks = Sql.tokens(source);
			int open = toks.indexOf("(");
			int close = Sql.closing(toks, open);
			String cols = String.join("", toks.subList(open, close + 1));
			String rest = Sql.head(String.join("", toks.subList(close + 1, toks.size())));
			Matcher h = Pattern.compile("HASHKEYS (\\d+)").matcher(rest);
			Matcher e = Pattern.compile("HASH IS (.*?)( SIZE| SINGLE| TABLESPACE| STORAGE| PCT| INITRANS|$)").matcher(rest);
			Matcher z = Pattern.compile("SIZE (\\d+)").matcher(rest);
			boolean hash = h.find();
			exec(s, "CREATE TABLE " + Sql.quote(n[0]) + "." + Sql.quote(n[1]) + " " + cols);
			update(s, "INSERT INTO SYS.STANDIN_CLUSTERS VALUES (?, ?, ?, ?, ?, ?, ?)", n[0], n[1], hash ? "HASH" : "INDEX",
					z.find() ? Integer.valueOf(z.group(1)) : null, hash ? Integer.valueOf(h.group(1)) : null, e.find() ? e.group(1).trim() : null,
					rest.contains("SINGLE TABLE") ? "Y" : "N");
			Catalog.afterDdl(s, "");
			o.updateCount = 0;
		} else if ((m = Pattern.compile("DROP CLUSTER " + QID + "( INCLUDING TABLES)?.*").matcher(head)).matches()) {
			String[] n = s.qualified(m.group(1));
			if (count(s, "SELECT COUNT(*) FROM SYS.STANDIN_CLUSTERS WHERE OWNER = ? AND CLUSTER_NAME = ?", n) == 0) {
				throw Errors.ora(943, "cluster does not exist");
			}
			List<String[]> tables = rows(s, "SELECT DISTINCT OWNER, TABLE_NAME FROM SYS.STANDIN_CLU_COLUMNS WHERE OWNER = ? AND CLUSTER_NAME = ?", n);
			if (!tables.isEmpty() && m.group(2) == null) {
				throw Errors.ora(951, "cluster not empty");
			}
			for (String[] t : tables) {
				exec(s, "DROP TABLE IF EXISTS " + Sql.quote(t[0]) + "." + Sql.quote(t[1]) + " CASCADE");
			}
			exec(s, "DROP TABLE " + Sql.quote(n[0]) + "." + Sql.quote(n[1]) + " CASCADE");
			update(s, "DELETE FROM SYS.STANDIN_CLU_COLUMNS WHERE OWNER = ? AND CLUSTER_NAME = ?", n);
			update(s, "DELETE FROM SYS.STANDIN_CLUSTERS WHERE OWNER = ? AND CLUSTER_NAME = ?", n);
			Catalog.afterDdl(s, "");
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE (GLOBAL TEMPORARY )?TABLE " + QID + ".*\\) ?CLUSTER " + QID + " ?\\((.*?)\\).*").matcher(head)).matches()) {
			String[] n = s.qualified(m.group(2));
			String[] c = s.qualified(m.group(3));
			List<String> toks = Sql.tokens(source);
			int at = -1;
			for (int i = toks.size() - 1; i >= 0; i--) {
				if (toks.get(i).equalsIgnoreCase("CLUSTER")) {
					at = i;
					break;
				}
			}
			int open = toks.subList(at, toks.size()).indexOf("(") + at;
			int close = Sql.closing(toks, open);
			String text = String.join("", toks.subList(0, at)) + String.join("", toks.subList(close + 1, toks.size()));
			exec(s, Sql.translate(text).sql);
			List<String[]> keys = rows(s, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", c);
			String[] tabCols = m.group(4).split(",");
			for (int i = 0; i < tabCols.length && i < keys.size(); i++) {
				update(s, "INSERT INTO SYS.STANDIN_CLU_COLUMNS VALUES (?, ?, ?, ?, ?)", c[0], c[1], keys.get(i)[0], n[1], Sql.name(tabCols[i]));
			}
			Catalog.afterDdl(s, "");
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE (UNIQUE |BITMAP )?INDEX " + QID + " ON CLUSTER " + QID + "(.*)").matcher(head)).matches()) {
			String[] c = s.qualified(m.group(3));
			List<String[]> keys = rows(s, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", c);
			StringBuilder cols = new StringBuilder();
			for (String[] k : keys) {
				cols.append(cols.length() > 0 ? ", " : "").append(Sql.quote(k[0]));
			}
			String[] i = s.qualified(m.group(2));
			exec(s, "CREATE INDEX " + Sql.quote(i[0]) + "." + Sql.quote(i[1]) + " ON " + Sql.quote(c[0]) + "." + Sql.quote(c[1]) + "(" + cols + ")");
			Catalog.afterDdl(s, "");
			o.updateCount = 0;
		} else if ((m = Pattern.compile("CREATE (OR REPLACE )?((NO )?FORCE )?VIEW " + QID + ".*?\\bAS\\b(.*)", Pattern.DOTALL).matcher(head)).matches()) {
			String text = source.replaceAll("(?is)\\bNO\\s+FORCE\\b", "").replaceAll("(?is)\\bWITH\\s+READ\\s+ONLY\\b", "");
			exec(s, Sql.translate(text).sql);
			String[] n = s.qualified(m.group(4));
			int as = indexOfWord(source, "AS", indexOfWord(source, "VIEW", 0));
			String query = source.substring(as + 2).replaceAll("(?is)\\s*\\bWITH\\s+READ\\s+ONLY\\s*$", "").trim();
			update(s, "DELETE FROM SYS.STANDIN_VIEWS WHERE OWNER = ? AND VIEW_NAME = ?", n[0], n[1]);
			update(s, "INSERT INTO SYS.STANDIN_VIEWS VALUES (?, ?, ?)", n[0], n[1], query);
			Catalog.afterDdl(s, head);
			Catalog.depends(s, n[0], n[1], "VIEW", query);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("ALTER SYSTEM KILL SESSION '(\\d+)\\s*,\\s*(\\d+)(?:,@\\d+)?'.*").matcher(head)).matches()) {
			if (count(s, "SELECT COUNT(*) FROM SYS.V$SESSION WHERE SID = ? AND SERIAL# = ?", Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2))) == 0) {
				throw Errors.ora(30, "User session ID does not exist.");
			}
			if (Integer.parseInt(m.group(1)) == s.sessionId) {
				throw Errors.ora(27, "cannot kill current session");
			}
			query(s, "SELECT ABORT_SESSION(?) FROM DUAL", Integer.valueOf(m.group(1))).close();
			o.updateCount = 0;
		} else if (head.startsWith("ALTER SYSTEM")) {
			throw Errors.ora(2065, "illegal option for ALTER SYSTEM");
		} else if ((m = Pattern.compile("ALTER SESSION SET CURRENT_SCHEMA ?= ?" + ID).matcher(head)).matches()) {
			String name = Sql.name(m.group(1));
			if (count(s, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", name) == 0) {
				throw Errors.ora(1435, "user does not exist");
			}
			s.setSchema(name);
			o.updateCount = 0;
		} else if (head.startsWith("ALTER SESSION")) {
			o.updateCount = 0;
		} else if ((m = Pattern.compile("ALTER TABLE " + QID + " (ENABLE|DISABLE) (?:NOVALIDATE |VALIDATE )?CONSTRAINT " + ID + ".*").matcher(head)).matches()) {
			constraint(s, s.qualified(m.group(1)), m.group(2).equals("ENABLE"), Sql.name(m.group(3)));
			o.updateCount = 0;
		} else if ((m = Pattern.compile("ALTER TABLE " + QID + " (ENABLE|DISABLE) ALL TRIGGERS").matcher(head)).matches()) {
			String[] n = s.qualified(m.group(1));
			update(s, "UPDATE SYS.STANDIN_TRIGGERS SET STATUS = ? WHERE TABLE_OWNER = ? AND TABLE_NAME = ?", m.group(2) + "D", n[0], n[1]);
			Catalog.touchNative(s, n[0], n[1]);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("(?:ALTER|DROP) TABLE " + QID + ".*", Pattern.DOTALL).matcher(head)).matches()) {
			String[] n = s.qualified(m.group(1));
			List<String[]> syn = rows(s, "SELECT SYNONYM_SCHEMA, SYNONYM_NAME FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_FOR_SCHEMA = ? AND SYNONYM_FOR = ?", n);
			for (String[] y : syn) {
				exec(s, "DROP SYNONYM " + Sql.quote(y[0]) + "." + Sql.quote(y[1]));
			}
			try {
				exec(s, Sql.translate(source.replaceAll("(?is)\\bCASCADE\\s+CONSTRAINTS\\b", "CASCADE").replaceAll("(?is)\\bPURGE\\s*$", "")).sql);
			} finally {
				for (String[] y : syn) {
					try {
						exec(s, "CREATE SYNONYM " + Sql.quote(y[0]) + "." + Sql.quote(y[1]) + " FOR " + Sql.quote(n[0]) + "." + Sql.quote(n[1]));
					} catch (SQLException e) {
						update(s, "INSERT INTO SYS.STANDIN_SYNONYMS VALUES (?, ?, ?, ?, NULL)", y[0], y[1], n[0], n[1]);
					}
				}
			}
			Catalog.afterDdl(s, head);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("ANALYZE (TABLE|INDEX|CLUSTER) " + QID + ".*").matcher(head)).matches()) {
			String[] n = s.qualified(m.group(2));
			if (m.group(1).equals("INDEX")) {
				List<String[]> t = rows(s, "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_SCHEMA = ? AND INDEX_NAME = ?", n);
				if (t.isEmpty()) {
					throw Errors.ora(1418, "specified index does not exist");
				}
				n = t.get(0);
			}
			exec(s, "ANALYZE TABLE " + Sql.quote(n[0]) + "." + Sql.quote(n[1]));
			o.updateCount = 0;
		} else if (head.startsWith("GRANT") || head.startsWith("REVOKE")) {
			if (head.matches("(GRANT|REVOKE) .* ON .*")) {
				String text = source.replaceAll("(?is)\\s+WITH\\s+(GRANT|HIERARCHY)\\s+OPTION\\s*$", "")
						.replaceAll("(?is)\\s+ON\\s+JAVA\\s+SOURCE\\s+", " ON ").replaceAll("(?is)\\bCASCADE\\s+CONSTRAINTS\\s*$", "");
				if (head.matches("(GRANT|REVOKE) EXECUTE ON .*")) {
					o.updateCount = 0;
					return o;
				}
				exec(s, Sql.translate(text).sql);
			}
			o.updateCount = 0;
		} else if (head.startsWith("EXPLAIN PLAN")) {
			explain(s, source);
			o.updateCount = 0;
		} else if ((m = Pattern.compile("RENAME " + ID + " TO " + ID).matcher(head)).matches()) {
			if (RESERVED.contains(" " + m.group(2) + " ")) {
				throw Errors.ora(903, "invalid table name");
			}
			rename(s, Sql.name(m.group(1)), Sql.name(m.group(2)));
			o.updateCount = 0;
		} else if (head.startsWith("COMMIT")) {
			s.proxy().commit();
			o.updateCount = 0;
		} else if (head.startsWith("ROLLBACK")) {
			s.proxy().rollback();
			o.updateCount = 0;
		} else {
			throw Errors.ora(900, "invalid SQL statement");
		}
		return o;
	}

	private static void rename(Session s, String from, String to) throws SQLException {
		List<String[]> t = rows(s, "SELECT OBJECT_TYPE FROM SYS.STANDIN_NATIVE WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE IN ('TABLE', 'VIEW', 'SEQUENCE')",
				s.user, from);
		if (t.isEmpty()) {
			throw Errors.ora(4043, "object " + from + " does not exist");
		}
		if (count(s, "SELECT COUNT(*) FROM SYS.ALL_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ?", s.user, to) > 0) {
			throw Errors.ora(955, "name is already used by an existing object");
		}
		String type = t.get(0)[0];
		String old = Sql.quote(s.user) + "." + Sql.quote(from);
		if (type.equals("SEQUENCE")) {
			String[] q = rows(s, "SELECT BASE_VALUE, INCREMENT, MINIMUM_VALUE, MAXIMUM_VALUE, CYCLE_OPTION, CACHE FROM INFORMATION_SCHEMA.SEQUENCES"
					+ " WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?", s.user, from).get(0);
			exec(s, "CREATE SEQUENCE " + Sql.quote(s.user) + "." + Sql.quote(to) + " START WITH " + q[0] + " INCREMENT BY " + q[1] + " MINVALUE " + q[2]
					+ " MAXVALUE " + q[3] + ("YES".equals(q[4]) ? " CYCLE" : " NO CYCLE") + " CACHE " + q[5]);
			exec(s, "DROP SEQUENCE " + old);
		} else {
			exec(s, "ALTER " + type + " " + old + " RENAME TO " + Sql.quote(to));
		}
		update(s, "UPDATE SYS.STANDIN_OBJECTS SET OBJECT_NAME = ?, LAST_DDL_TIME = LOCALTIMESTAMP(0) WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?",
				to, s.user, from, type);
		update(s, "UPDATE SYS.STANDIN_VIEWS SET VIEW_NAME = ? WHERE OWNER = ? AND VIEW_NAME = ?", to, s.user, from);
		update(s, "UPDATE SYS.STANDIN_TRIGGERS SET TABLE_NAME = ? WHERE TABLE_OWNER = ? AND TABLE_NAME = ?", to, s.user, from);
		Catalog.afterDdl(s, "");
	}

	private static final Pattern ACCESS = Pattern.compile("(?:FROM|JOIN|UPDATE)\\s+(\"[^\"]+\"|[\\w$#]+)\\.(\"[^\"]+\"|[\\w$#]+)"
			+ "(?:\\s+(?:\"[^\"]+\"|[\\w$#]+))?\\s*/\\*\\s*([\\w$#]+)\\.([\\w$#]+)(\\.tableScan)?\\s*(:[^*]*)?");

	/** Fills the plan table from H2's plan of the translated statement: the statement, then each table and index access it names. */
	private static void explain(Session s, String source) throws SQLException {
		Matcher m = Pattern.compile("(?is)\\s*EXPLAIN\\s+PLAN\\s+(?:SET\\s+STATEMENT_ID\\s*=\\s*'((?:[^']|'')*)'\\s*)?(?:INTO\\s+(\\S+)\\s+)?FOR\\s+(.*?)[\\s;]*")
				.matcher(source);
		if (!m.matches()) {
			throw Errors.ora(905, "missing keyword");
		}
		String id = m.group(1) == null ? null : m.group(1).replace("''", "'");
		String kind = Sql.head(m.group(3)).split(" ")[0];
		String plan;
		try (Statement st = s.h2.createStatement(); ResultSet rs = st.executeQuery("EXPLAIN " + Sql.translate(m.group(3), s.h2).sql)) {
			rs.next();
			plan = rs.getString(1);
		}
		String insert = "INSERT INTO " + (m.group(2) == null ? "PLAN_TABLE" : m.group(2))
				+ " (STATEMENT_ID, \"TIMESTAMP\", OPERATION, OPTIONS, OBJECT_OWNER, OBJECT_NAME, ID, PARENT_ID, POSITION)"
				+ " VALUES (?, LOCALTIMESTAMP(0), ?, ?, ?, ?, ?, ?, ?)";
		try {
			update(s, insert, id, (kind.equals("WITH") ? "SELECT" : kind) + " STATEMENT", null, null, null, 0, null, null);
		} catch (SQLException e) {
			throw Errors.map(e).getErrorCode() == 942 ? Errors.ora(2402, "PLAN_TABLE not found") : e;
		}
		Matcher a = ACCESS.matcher(plan);
		int row = 0;
		int position = 0;
		while (a.find()) {
			String owner = Sql.name(a.group(1));
			String table = Sql.name(a.group(2));
			if (a.group(5) != null) {
				update(s, insert, id, "TABLE ACCESS", "FULL", owner, table, ++row, 0, ++position);
				continue;
			}
			List<String[]> index = rows(s, "SELECT INDEX_TYPE_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_SCHEMA = ? AND INDEX_NAME = ?",
					a.group(3), a.group(4));
			String cond = a.group(6);
			String scan = cond == null ? "FULL SCAN"
					: !index.isEmpty() && !index.get(0)[0].equals("INDEX") && cond.matches(":[^<>!]*=[^<>!]*") && !cond.contains(" IN(") ? "UNIQUE SCAN" : "RANGE SCAN";
			update(s, insert, id, "TABLE ACCESS", "BY INDEX ROWID", owner, table, ++row, 0, ++position);
			update(s, insert, id, "INDEX", scan, a.group(3), a.group(4), ++row, row - 1, 1);
		}
	}

	/** Runs what H2 does itself, then keeps the catalogue in step with DDL. */
	static void afterNative(Session s, String source) throws SQLException {
		String head = Sql.head(source);
		if (head.matches("(CREATE|ALTER|DROP|RENAME|TRUNCATE|COMMENT)\\b.*")) {
			Catalog.afterDdl(s, head);
		}
	}

	private static String password(String source) {
		Matcher m = Pattern.compile("(?is)IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|\\S+)").matcher(source);
		if (!m.find()) {
			return "";
		}
		String p = m.group(1).replaceAll(";$", "");
		return p.startsWith("\"") ? p.substring(1, p.length() - 1) : p;
	}

	private static String upperName(String q) {
		return q.startsWith("\"") ? Sql.name(q) : Session.upper(q);
	}

	static int indexOfWord(String text, String word, int from) {
		Matcher m = Pattern.compile("(?i)\\b" + word + "\\b").matcher(text);
		return m.find(Math.max(from, 0)) ? m.start() : -1;
	}

	private static void requireUser(Session s, String name) throws SQLException {
		if (count(s, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = ?", name) == 0) {
			throw Errors.ora(1918, "user '" + name + "' does not exist");
		}
	}

	private static void synonym(Session s, boolean pub, boolean replace, String name, String target, String link) throws SQLException {
		String[] n = pub ? new String[] { "PUBLIC", Sql.name(name) } : s.qualified(name);
		String[] t = s.qualified(target);
		boolean exists = count(s, "SELECT COUNT(*) FROM SYS.ALL_SYNONYMS WHERE OWNER = ? AND SYNONYM_NAME = ?", n) > 0;
		if (exists && !replace) {
			throw Errors.ora(955, "name is already used by an existing object");
		}
		update(s, "DELETE FROM SYS.STANDIN_SYNONYMS WHERE OWNER = ? AND SYNONYM_NAME = ?", n);
		if (link == null && count(s, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", t) > 0) {
			exec(s, "CREATE OR REPLACE SYNONYM " + Sql.quote(n[0]) + "." + Sql.quote(n[1]) + " FOR " + Sql.quote(t[0]) + "." + Sql.quote(t[1]));
		} else {
			if (exists) {
				exec(s, "DROP SYNONYM IF EXISTS " + Sql.quote(n[0]) + "." + Sql.quote(n[1]));
			}
			update(s, "INSERT INTO SYS.STANDIN_SYNONYMS VALUES (?, ?, ?, ?, ?)", n[0], n[1], t[0], t[1], link == null ? null : upperName(link));
		}
		Catalog.afterDdl(s, "");
	}

	private static void constraint(Session s, String[] table, boolean enable, String name) throws SQLException {
		String owner = table[0];
		if (enable) {
			List<String[]> d = rows(s, "SELECT DDL FROM SYS.STANDIN_DISABLED WHERE OWNER = ? AND CONSTRAINT_NAME = ?", owner, name);
			if (d.isEmpty()) {
				if (count(s, "SELECT COUNT(*) FROM SYS.STANDIN_CONSTRAINTS WHERE OWNER = ? AND CONSTRAINT_NAME = ?", owner, name) == 0) {
					throw Errors.ora(2431, "cannot enable constraint (" + name + ") - no such constraint");
				}
				return;
			}
			exec(s, d.get(0)[0]);
			update(s, "DELETE FROM SYS.STANDIN_DISABLED WHERE OWNER = ? AND CONSTRAINT_NAME = ?", owner, name);
			update(s, "DELETE FROM SYS.STANDIN_DISABLED_COLUMNS WHERE OWNER = ? AND CONSTRAINT_NAME = ?", owner, name);
		} else {
			List<String[]> c = rows(s, "SELECT CONSTRAINT_TYPE, SEARCH_CONDITION, R_OWNER, R_CONSTRAINT_NAME, DELETE_RULE, TABLE_NAME"
					+ " FROM SYS.STANDIN_CONSTRAINTS WHERE OWNER = ? AND CONSTRAINT_NAME = ?", owner, name);
			if (c.isEmpty()) {
				if (count(s, "SELECT COUNT(*) FROM SYS.STANDIN_DISABLED WHERE OWNER = ? AND CONSTRAINT_NAME = ?", owner, name) == 0) {
					throw Errors.ora(2431, "cannot disable constraint (" + name + ") - no such constraint");
				}
				return;
			}
			String[] k = c.get(0);
			List<String[]> cols = rows(s, "SELECT COLUMN_NAME, POSITION FROM SYS.ALL_CONS_COLUMNS WHERE OWNER = ? AND CONSTRAINT_NAME = ?"
					+ " ORDER BY POSITION", owner, name);
			String tab = Sql.quote(owner) + "." + Sql.quote(k[5]);
			StringBuilder ddl = new StringBuilder("ALTER TABLE " + tab + " ADD CONSTRAINT " + Sql.quote(name) + " ");
			switch (k[0]) {
				case "P":
					ddl.append("PRIMARY KEY (").append(list(cols)).append(')');
					break;
				case "U":
					ddl.append("UNIQUE (").append(list(cols)).append(')');
					break;
				case "R":
					List<String[]> ref = rows(s, "SELECT C.TABLE_NAME, K.COLUMN_NAME, K.POSITION FROM SYS.STANDIN_CONSTRAINTS C JOIN SYS.ALL_CONS_COLUMNS K"
							+ " ON K.OWNER = C.OWNER AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME WHERE C.OWNER = ? AND C.CONSTRAINT_NAME = ? ORDER BY K.POSITION",
							k[2], k[3]);
					ddl.append("FOREIGN KEY (").append(list(cols)).append(") REFERENCES ").append(Sql.quote(k[2])).append('.')
							.append(Sql.quote(ref.get(0)[0])).append(" (");
					for (int i = 0; i < ref.size(); i++) {
						ddl.append(i > 0 ? ", " : "").append(Sql.quote(ref.get(i)[1]));
					}
					ddl.append(')');
					if (!"NO ACTION".equals(k[4])) {
						ddl.append(" ON DELETE ").append(k[4]);
					}
					break;
				default:
					ddl.append("CHECK (").append(k[1]).append(')');
			}
			update(s, "INSERT INTO SYS.STANDIN_DISABLED VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", owner, name, k[5], k[0], k[1], k[2], k[3], k[4], ddl.toString());
			for (String[] col : cols) {
				update(s, "INSERT INTO SYS.STANDIN_DISABLED_COLUMNS VALUES (?, ?, ?, ?, ?)", owner, name, k[5], col[0],
						col[1] == null ? null : Integer.valueOf(col[1]));
			}
			exec(s, "ALTER TABLE " + tab + " DROP CONSTRAINT " + Sql.quote(owner) + "." + Sql.quote(name));
		}
		Catalog.touchNative(s, owner, table[1]);
	}

	private static String list(List<String[]> cols) {
		StringBuilder sb = new StringBuilder();
		for (String[] c : cols) {
			sb.append(sb.length() > 0 ? ", " : "").append(Sql.quote(c[0]));
		}
		return sb.toString();
	}

	/* ---------------- small JDBC helpers over the session's H2 connection ---------------- */

	static void exec(Session s, String sql) throws SQLException {
		try (Statement st = s.h2.createStatement()) {
			st.execute(sql);
		}
	}

	static int update(Session s, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = s.h2.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	static ResultSet query(Session s, String sql, Object... args) throws SQLException {
		PreparedStatement ps = s.h2.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	static long count(Session s, String sql, Object... args) throws SQLException {
		try (ResultSet rs = query(s, sql, args)) {
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	static List<String[]> rows(Session s, String sql, Object... args) throws SQLException {
		List<String[]> out = new ArrayList<>();
		try (ResultSet rs = query(s, sql, args)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] r = new String[n];
				for (int i = 0; i < n; i++) {
					r[i] = rs.getString(i + 1);
				}
				out.add(r);
			}
		}
		return out;
	}
}
