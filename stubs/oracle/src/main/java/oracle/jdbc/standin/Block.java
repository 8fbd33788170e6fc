/*
 * Stands in for the Oracle PL/SQL engine as far as anonymous blocks go: H2 runs no PL/SQL, so a block's
 * statements are carried out one by one: DBMS_OUTPUT (per session, across calls), DBMS_METADATA.GET_DDL,
 * bind assignments, EXECUTE IMMEDIATE, SQL statements (INSERT ... RETURNING ROWID INTO included), and DBMS_PROFILER:
 * START_PROFILER records a run in the user's PLSQL_PROFILER_RUNS, a block run while it is on is recorded as a unit
 * with each of its lines once and the time its statements took, STOP_PROFILER ends the run.
 * Anything else is refused with the error Oracle gives for an unknown identifier.
 */
package oracle.jdbc.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Block {

	private static final Pattern ASSIGN = Pattern.compile("(?s)(\\?|:[\\w$#]+)\\s*:=\\s*(.*)");
	private static final Pattern CALL = Pattern.compile("(?s)((?:\"[^\"]+\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#]+))*)\\s*(?:\\((.*)\\))?");

	private Block() {
	}

	static void run(Session s, String source, Map<Integer, Object> params, Map<Integer, Integer> outTypes, Session.Outcome o) throws SQLException {
		String text = source.trim();
		List<String> toks = Sql.tokens(text);
		List<Integer> words = new ArrayList<>();
		for (int i = 0; i < toks.size(); i++) {
			if (!Sql.isBlank(toks.get(i))) {
				words.add(i);
			}
		}
		String first = toks.get(words.get(0)).toUpperCase(Locale.ROOT);
		String body;
		if (first.equals("CALL")) {
			body = String.join("", toks.subList(words.get(1), toks.size()));
		} else {
			int begin = -1;
			int end = -1;
			for (int w : words) {
				String u = toks.get(w).toUpperCase(Locale.ROOT);
				if (begin < 0 && u.equals("BEGIN")) {
					begin = w;
				}
				if (u.equals("END")) {
					end = w;
				}
			}
			if (first.equals("DECLARE") && begin > words.get(1)) {
				throw Errors.pls(1, "00201: identifier '" + toks.get(words.get(1)) + "' must be declared (declarations are not run by the stand-in)");
			}
			if (begin < 0 || end < begin) {
				throw Errors.pls(source.length(), "00103: Encountered the symbol \"end-of-file\" when expecting one of the following: begin end");
			}
			body = String.join("", toks.subList(begin + 1, end));
		}
		if (Pattern.compile("(?i)^\\s*EXCEPTION\\b|;\\s*EXCEPTION\\b").matcher(body).find()) {
			throw Errors.pls(1, "00201: identifier 'EXCEPTION' must be declared (exception handlers are not run by the stand-in)");
		}
		int bind = 1;
		Long run = s.profilerRun;
		long[] times = new long[text.split("\n", -1).length + 1];
		int at = text.indexOf(body);
		for (String st : Sql.split(body)) {
			int n = Sql.countBinds(st);
			List<Integer> binds = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				binds.add(bind++);
			}
			at = Math.max(text.indexOf(st, at), 0);
			long start = System.nanoTime();
			statement(s, st, binds, params, outTypes, o);
			times[1 + (int) text.substring(0, at).chars().filter(c -> c == '\n').count()] += System.nanoTime() - start;
		}
		if (run != null && run.equals(s.profilerRun)) {
			int unit = ++s.profilerUnits;
			Special.update(s, "INSERT INTO PLSQL_PROFILER_UNITS (RUNID, UNIT_NUMBER, UNIT_TYPE, UNIT_OWNER, UNIT_NAME, TOTAL_TIME)"
					+ " VALUES (?, ?, 'ANONYMOUS BLOCK', '<anonymous>', '<anonymous>', ?)", run, unit, Arrays.stream(times).sum());
			for (int line = 1; line < times.length; line++) {
				Special.update(s, "INSERT INTO PLSQL_PROFILER_DATA (RUNID, UNIT_NUMBER, LINE#, TOTAL_OCCUR, TOTAL_TIME, MIN_TIME, MAX_TIME)"
						+ " VALUES (?, ?, ?, 1, ?, ?, ?)", run, unit, line, times[line], times[line], times[line]);
			}
		}
		o.updateCount = 1;
	}

	private static void profiler(Session s, String name, List<Object> args, List<Integer> binds, Session.Outcome o) throws SQLException {
		if (name.endsWith(".START_PROFILER")) {
			long run;
			try (ResultSet rs = Special.query(s, "SELECT PLSQL_PROFILER_RUNNUMBER.NEXTVAL FROM DUAL")) {
				rs.next();
				run = rs.getLong(1);
			}
			Special.update(s, "INSERT INTO PLSQL_PROFILER_RUNS (RUNID, RUN_OWNER, RUN_DATE, RUN_COMMENT, RUN_COMMENT1, RUN_TOTAL_TIME)"
					+ " VALUES (?, USER, LOCALTIMESTAMP(0), ?, ?, 0)", run, args.isEmpty() ? null : String.valueOf(args.get(0)),
					args.size() > 1 ? args.get(1) : null);
			s.profilerRun = run;
			s.profilerStart = System.nanoTime();
			s.profilerUnits = 0;
			if (args.size() > 2 && !binds.isEmpty()) {
				o.outs.put(binds.get(binds.size() - 1), run);
			}
		} else if (s.profilerRun != null) {
			Special.update(s, "UPDATE PLSQL_PROFILER_RUNS SET RUN_TOTAL_TIME = ? WHERE RUNID = ?", System.nanoTime() - s.profilerStart, s.profilerRun);
			s.profilerRun = null;
		}
	}

	private static void statement(Session s, String st, List<Integer> binds, Map<Integer, Object> params, Map<Integer, Integer> outTypes,
			Session.Outcome o) throws SQLException {
		String head = Sql.head(st);
		Matcher m;
		if (head.equals("NULL")) {
			return;
		}
		if ((m = ASSIGN.matcher(st)).matches()) {
			int target = binds.isEmpty() || !m.group(1).equals("?") ? -1 : binds.get(0);
			List<Integer> rest = binds.subList(m.group(1).equals("?") ? 1 : 0, binds.size());
			String expr = m.group(2).trim();
			Object value;
			Matcher c = CALL.matcher(expr);
			if (c.matches() && Session.upper(c.group(1).replaceAll("\\s", "")).equals("DBMS_METADATA.GET_DDL")) {
				List<Object> a = arguments(s, c.group(2), rest, params);
				value = Catalog.ddl(s, Session.upper(String.valueOf(a.get(0))), String.valueOf(a.get(1)), a.size() > 2 && a.get(2) != null ? String.valueOf(a.get(2)) : null);
			} else {
				value = eval(s, expr, rest, params);
			}
			if (target > 0) {
				o.outs.put(target, value);
			}
			return;
		}
		if (head.matches("(COMMIT|ROLLBACK|SAVEPOINT|INSERT|UPDATE|DELETE|MERGE|LOCK|SET TRANSACTION)\\b.*")) {
			if ((m = Pattern.compile("(?is)(.*?)\\s+RETURNING\\s+ROWID\\s+INTO\\s+\\?\\s*").matcher(st)).matches() && head.startsWith("INSERT")) {
				o.outs.put(binds.get(binds.size() - 1), insert(s, m.group(1), binds.subList(0, binds.size() - 1), params));
				return;
			}
			try (PreparedStatement ps = s.proxy().prepareStatement(st)) {
				for (int i = 0; i < binds.size(); i++) {
					ps.setObject(i + 1, params.get(binds.get(i)));
				}
				ps.execute();
			}
			return;
		}
		if (head.startsWith("SELECT") || head.startsWith("WITH")) {
			throw Errors.pls(1, "00428: an INTO clause is expected in this SELECT statement");
		}
		if (head.startsWith("EXECUTE IMMEDIATE ")) {
			String text = String.valueOf(eval(s, st.substring(st.toUpperCase(Locale.ROOT).indexOf("IMMEDIATE") + 9).trim(), binds, params));
			try (Statement x = s.proxy().createStatement()) {
				x.execute(text);
			}
			return;
		}
		if (!(m = CALL.matcher(st.trim())).matches()) {
			throw Errors.pls(1, "00103: Encountered the symbol \"" + head.split(" ")[0] + "\"");
		}
		String name = Session.upper(m.group(1).replaceAll("\\s", ""));
		List<Integer> args = binds;
		switch (name) {
			case "DBMS_OUTPUT.ENABLE":
				s.outputEnabled = true;
				return;
			case "DBMS_OUTPUT.DISABLE":
				s.outputEnabled = false;
				s.output.clear();
				s.outputLine.setLength(0);
				return;
			case "DBMS_OUTPUT.PUT_LINE":
			case "DBMS_OUTPUT.PUT":
				if (s.outputEnabled) {
					Object v = eval(s, m.group(2), args, params);
					s.outputLine.append(v == null ? "" : v);
					if (name.endsWith("PUT_LINE")) {
						s.output.add(s.outputLine.toString());
						s.outputLine.setLength(0);
					}
				}
				return;
			case "DBMS_PROFILER.START_PROFILER":
			case "DBMS_PROFILER.STOP_PROFILER":
			case "SYS.DBMS_PROFILER.START_PROFILER":
			case "SYS.DBMS_PROFILER.STOP_PROFILER":
				profiler(s, name, arguments(s, m.group(2), args, params), args, o);
				return;
			case "DBMS_OUTPUT.NEW_LINE":
				if (s.outputEnabled) {
					s.output.add(s.outputLine.toString());
					s.outputLine.setLength(0);
				}
				return;
			case "DBMS_OUTPUT.GET_LINE":
				if (args.size() == 2) {
					String line = s.output.poll();
					o.outs.put(args.get(0), line);
					o.outs.put(args.get(1), line == null ? 1 : 0);
					return;
				}
				break;
			default:
		}
		throw Errors.pls(1, "00201: identifier '" + name + "' must be declared (the stand-in runs no stored PL/SQL)");
	}

	private static List<Object> arguments(Session s, String text, List<Integer> binds, Map<Integer, Object> params) throws SQLException {
		List<Object> out = new ArrayList<>();
		if (text == null || text.isBlank()) {
			return out;
		}
		int b = 0;
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		List<String> parts = new ArrayList<>();
		for (String t : Sql.tokens(text)) {
			depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			if (t.equals(",") && depth == 0) {
				parts.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(t);
			}
		}
		parts.add(cur.toString());
		for (String p : parts) {
			int n = Sql.countBinds(p);
			out.add(eval(s, p, binds.subList(b, b + n), params));
			b += n;
		}
		return out;
	}

	private static Object eval(Session s, String expr, List<Integer> binds, Map<Integer, Object> params) throws SQLException {
		Sql.Translated t = Sql.translate("SELECT " + expr + " FROM DUAL");
		try (PreparedStatement ps = s.h2.prepareStatement(t.sql)) {
			for (int i = 0; i < t.binds.length; i++) {
				ps.setObject(i + 1, params.get(binds.get(t.binds[i] - 1)));
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				Object v = rs.getObject(1);
				return v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v;
			}
		}
	}

	private static oracle.sql.ROWID insert(Session s, String insert, List<Integer> binds, Map<Integer, Object> params) throws SQLException {
		Matcher m = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+((?:\"[^\"]+\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#]+))?).*").matcher(insert);
		if (!m.matches()) {
			throw Errors.ora(900, "invalid SQL statement");
		}
		String[] n = s.qualified(m.group(1));
		List<String[]> pk = Special.rows(s, "SELECT K.COLUMN_NAME, C.DATA_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
				+ " ON K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.COLUMNS C"
				+ " ON C.TABLE_SCHEMA = K.TABLE_SCHEMA AND C.TABLE_NAME = K.TABLE_NAME AND C.COLUMN_NAME = K.COLUMN_NAME"
				+ " WHERE T.TABLE_SCHEMA = ? AND T.TABLE_NAME = ? AND T.CONSTRAINT_TYPE = 'PRIMARY KEY'", n[0], n[1]);
		boolean key = pk.size() == 1 && pk.get(0)[1].matches("INTEGER|BIGINT|SMALLINT|TINYINT");
		Sql.Translated t = Sql.translate(key ? "SELECT " + Sql.quote(pk.get(0)[0]) + " FROM FINAL TABLE (" + insert + ")" : insert);
		Object rowid;
		try (PreparedStatement ps = s.h2.prepareStatement(t.sql)) {
			for (int i = 0; i < t.binds.length; i++) {
				ps.setObject(i + 1, params.get(binds.get(t.binds[i] - 1)));
			}
			if (key) {
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					rowid = rs.getObject(1);
				}
			} else {
				ps.executeUpdate();
				try (ResultSet rs = Special.query(s, "SELECT MAX(_ROWID_) FROM " + Sql.quote(n[0]) + "." + Sql.quote(n[1]))) {
					rs.next();
					rowid = rs.getObject(1);
				}
			}
		}
		s.counted(1);
		return new oracle.sql.ROWID(String.valueOf(rowid));
	}
}
