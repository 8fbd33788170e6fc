/*
 * Stands in for the Oracle server's SQL front end: turns Oracle SQL into SQL that H2 (MODE=Oracle) runs.
 * Hints are dropped, ROWID becomes H2's _ROWID_, physical DDL clauses H2 has no use for are dropped, and
 * old-style (+) outer joins are rewritten to ANSI joins and START WITH ... CONNECT BY queries to recursive
 * queries with JSqlParser.
 */
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.SupportsOldOracleJoinSyntax;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;

public final class Sql {

	/** A statement ready for H2, with the original bind index of each of its '?' in order. */
	public static final class Translated {
		public final String sql;
		public final int[] binds;

		Translated(String sql, int[] binds) {
			this.sql = sql;
			this.binds = binds;
		}
	}

	private static final Set<String> PHYSICAL_WORDS = new HashSet<>(Arrays.asList("LOGGING", "NOLOGGING", "CACHE", "NOCACHE",
			"NOCOMPRESS", "MONITORING", "NOMONITORING", "NOPARALLEL", "NOSORT", "REVERSE", "ROWDEPENDENCIES", "NOROWDEPENDENCIES",
			"BITMAP", "ENABLE", "VALIDATE", "NOVALIDATE"));
	private static final Set<String> PHYSICAL_ARG_WORDS = new HashSet<>(Arrays.asList("TABLESPACE", "PCTFREE", "PCTUSED", "INITRANS",
			"MAXTRANS", "PCTTHRESHOLD"));

	private static final Pattern PHYSICAL_DDL = Pattern.compile(
			"(CREATE (GLOBAL TEMPORARY )?TABLE|CREATE (UNIQUE |BITMAP )?INDEX|ALTER TABLE|ALTER INDEX|CREATE CLUSTER)\\b");

	private Sql() {
	}

	/** Splits SQL into tokens: words, quoted strings and identifiers, comments, blanks, and single characters. */
	public static List<String> tokens(String sql) {
		List<String> out = new ArrayList<>();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			int j = i + 1;
			if (c == '\'' || c == '"') {
				while (j < n && !(sql.charAt(j) == c && (j + 1 >= n || sql.charAt(j + 1) != c))) {
					j += sql.charAt(j) == c ? 2 : 1;
				}
				j = Math.min(j + 1, n);
			} else if (c == '-' && j < n && sql.charAt(j) == '-') {
				while (j < n && sql.charAt(j) != '\n') {
					j++;
				}
			} else if (c == '/' && j < n && sql.charAt(j) == '*') {
				int e = sql.indexOf("*/", j + 1);
				j = e < 0 ? n : e + 2;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#') {
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#".indexOf(sql.charAt(j)) >= 0)) {
					j++;
				}
			} else if (Character.isWhitespace(c)) {
				while (j < n && Character.isWhitespace(sql.charAt(j))) {
					j++;
				}
			}
			out.add(sql.substring(i, j));
			i = j;
		}
		return out;
	}

	static boolean isWord(String t) {
		char c = t.charAt(0);
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}

	static boolean isBlank(String t) {
		return Character.isWhitespace(t.charAt(0)) || t.startsWith("--") || t.startsWith("/*");
	}

	/** The statement without comments, blanks folded, in upper case outside quotes: for recognising statement kinds. */
	public static String head(String sql) {
		StringBuilder sb = new StringBuilder();
		for (String t : tokens(sql)) {
			if (isBlank(t)) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
			} else {
				sb.append(t.charAt(0) == '\'' || t.charAt(0) == '"' ? t : t.toUpperCase(Locale.ROOT));
			}
		}
		return sb.toString().trim();
	}

	/** Removes an Oracle identifier's quotes, or upper-cases it when unquoted. */
	public static String name(String ident) {
		if (ident == null) {
			return null;
		}
		ident = ident.trim();
		return ident.startsWith("\"") ? ident.substring(1, ident.length() - 1).replace("\"\"", "\"") : ident.toUpperCase(Locale.ROOT);
	}

	public static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	public static String literal(String s) {
		return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
	}

	public static String unliteral(String s) {
		s = s.trim();
		return s.startsWith("'") ? s.substring(1, s.length() - 1).replace("''", "'") : s;
	}

	public static Translated translate(String sql) throws SQLException {
		return translate(sql, null);
	}

	/** Translates for H2; h2 is asked for the columns of the rows a hierarchical query walks. */
	public static Translated translate(String sql, Connection h2) throws SQLException {
		List<String> toks = tokens(sql);
		boolean ddl = PHYSICAL_DDL.matcher(head(sql)).lookingAt();
		StringBuilder sb = new StringBuilder();
		int binds = 0;
		boolean outerJoin = false;
		boolean hierarchical = false;
		String prev = "";
		for (int i = 0; i < toks.size(); i++) {
			String t = toks.get(i);
			String u = t.toUpperCase(Locale.ROOT);
			if (t.startsWith("/*+") || t.startsWith("--+")) {
				sb.append(' ');
				continue;
			}
			if (t.equals("?")) {
				binds++;
				sb.append(":p").append(binds);
			} else if (u.equals("ROWID")) {
				sb.append("_ROWID_");
			} else if (t.equals("(") && i + 2 < toks.size() && toks.get(i + 1).equals("+") && toks.get(i + 2).equals(")")) {
				outerJoin = true;
				sb.append("(+)");
				i += 2;
			} else if (u.equals("CONNECT") && nextWord(toks, i).equals("BY") && !ddl) {
				hierarchical = true;
				sb.append(t);
			} else if (ddl && PHYSICAL_WORDS.contains(u) && !prev.equals("CONSTRAINT")) {
				sb.append(' ');
			} else if (ddl && (PHYSICAL_ARG_WORDS.contains(u) || u.equals("COMPRESS") || u.equals("PARALLEL"))) {
				int k = skipBlanks(toks, i + 1);
				if (k < toks.size() && isWord(toks.get(k)) && (PHYSICAL_ARG_WORDS.contains(u) || Character.isDigit(toks.get(k).charAt(0)))) {
					i = k;
				}
				sb.append(' ');
			} else if (ddl && (u.equals("STORAGE") || u.equals("USING") && nextWord(toks, i).equals("INDEX"))) {
				if (u.equals("USING")) {
					i = skipBlanks(toks, i + 1);
				}
				int k = skipBlanks(toks, i + 1);
				if (k < toks.size() && toks.get(k).equals("(")) {
					i = closing(toks, k);
				}
				sb.append(' ');
			} else if (ddl && u.equals("SEGMENT") && nextWord(toks, i).equals("CREATION")) {
				i = skipBlanks(toks, skipBlanks(toks, i + 1) + 1);
				sb.append(' ');
			} else if (ddl && u.equals("COMPUTE") && nextWord(toks, i).equals("STATISTICS")) {
				i = skipBlanks(toks, i + 1);
				sb.append(' ');
			} else {
				sb.append(t);
			}
			if (!isBlank(t)) {
				prev = u;
			}
		}
		String out = sb.toString();
		if (outerJoin || hierarchical) {
			out = rewrite(out, h2);
		}
		List<Integer> order = new ArrayList<>();
		StringBuilder res = new StringBuilder();
		Matcher m = Pattern.compile(":p(\\d+)").matcher("");
		List<String> ts = tokens(out);
		for (int i = 0; i < ts.size(); i++) {
			String t = ts.get(i);
			if (t.equals(":") && i + 1 < ts.size() && m.reset(":" + ts.get(i + 1)).matches()) {
				order.add(Integer.parseInt(m.group(1)));
				res.append('?');
				i++;
			} else {
				res.append(t);
			}
		}
		int[] map = new int[order.size()];
		for (int i = 0; i < map.length; i++) {
			map[i] = order.get(i);
		}
		return new Translated(res.toString(), map);
	}

	private static int skipBlanks(List<String> toks, int i) {
		while (i < toks.size() && isBlank(toks.get(i))) {
			i++;
		}
		return i;
	}

	private static String nextWord(List<String> toks, int i) {
		int k = skipBlanks(toks, i + 1);
		return k < toks.size() ? toks.get(k).toUpperCase(Locale.ROOT) : "";
	}

	/** Index of the ')' closing the '(' at index open. */
	static int closing(List<String> toks, int open) {
		int depth = 0;
		for (int i = open; i < toks.size(); i++) {
			if (toks.get(i).equals("(")) {
				depth++;
			} else if (toks.get(i).equals(")") && --depth == 0) {
				return i;
			}
		}
		return toks.size() - 1;
	}

	private static String rewrite(String sql, Connection h2) throws SQLException {
		Statement st;
		try {
			st = CCJSqlParserUtil.parse(sql);
		} catch (Exception e) {
			throw Errors.ora(933, "SQL command not properly ended (statement not understood: " + e.getMessage().split("\n")[0] + ")");
		}
		Walker sub = new Walker(h2);
		if (st instanceof Select) {
			select((Select) st, sub);
		} else if (st instanceof Update && ((Update) st).getWhere() != null) {
			((Update) st).getWhere().accept(sub);
		} else if (st instanceof Delete && ((Delete) st).getWhere() != null) {
			((Delete) st).getWhere().accept(sub);
		} else if (st instanceof Insert && ((Insert) st).getSelect() != null) {
			select(((Insert) st).getSelect(), sub);
		} else if (st instanceof CreateView) {
			select(((CreateView) st).getSelect(), sub);
		} else if (st instanceof CreateTable && ((CreateTable) st).getSelect() != null) {
			select(((CreateTable) st).getSelect(), sub);
		}
		if (sub.error != null) {
			throw sub.error;
		}
		return st.toString();
	}

	/** Walks the subqueries of expressions, rewriting each select it meets. */
	private static final class Walker extends ExpressionVisitorAdapter {
		final Connection h2;
		SQLException error;

		Walker(Connection h2) {
			this.h2 = h2;
		}

		@Override
		public void visit(ParenthesedSelect ps) {
			select(ps.getSelect(), this);
		}

		@Override
		public void visit(Select s) {
			select(s, this);
		}
	}

	private static void select(Select s, Walker sub) {
		if (s instanceof ParenthesedSelect) {
			select(((ParenthesedSelect) s).getSelect(), sub);
		} else if (s instanceof SetOperationList) {
			for (Select x : ((SetOperationList) s).getSelects()) {
				select(x, sub);
			}
		} else if (s instanceof PlainSelect) {
			PlainSelect p = (PlainSelect) s;
			if (p.getFromItem() instanceof ParenthesedSelect) {
				select((ParenthesedSelect) p.getFromItem(), sub);
			}
			if (p.getJoins() != null) {
				for (Join j : p.getJoins()) {
					if (j.getRightItem() instanceof ParenthesedSelect) {
						select((ParenthesedSelect) j.getRightItem(), sub);
					}
				}
			}
			for (SelectItem<?> item : p.getSelectItems()) {
				item.getExpression().accept(sub);
			}
			if (p.getWhere() != null) {
				p.getWhere().accept(sub);
				plain(p);
			}
			if (p.getOracleHierarchical() != null && sub.error == null) {
				try {
					hierarchical(p, sub.h2);
				} catch (SQLException e) {
					sub.error = e;
				}
			}
		}
	}

	/**
	 * START WITH s CONNECT BY c over one row source becomes a recursive query: its first rows are those s admits, the
	 * next level joins the source to the rows found so far by c, PRIOR naming the row found so far; LEVEL counts.
	 */
	private static void hierarchical(PlainSelect p, Connection h2) throws SQLException {
		OracleHierarchicalExpression h = p.getOracleHierarchical();
		FromItem from = p.getFromItem();
		if (h2 == null || p.getJoins() != null || from == null) {
			throw Errors.ora(900, "invalid SQL statement (the stand-in walks a hierarchy over one row source only)");
		}
		String alias = alias(from);
		Alias a = from.getAlias();
		from.setAlias(null);
		String source = from.toString();
		from.setAlias(a);
		String cte = "CONNECT_BY_" + Integer.toHexString(System.identityHashCode(p)).toUpperCase(Locale.ROOT);
		StringBuilder cols = new StringBuilder();
		try (java.sql.Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + source + " WHERE 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				cols.append(quote(md.getColumnLabel(i))).append(", ");
			}
		}
		Expression connect = h.getConnectExpression();
		connect.accept(new ExpressionVisitorAdapter() {
			@Override
			public void visit(Column c) {
				if (c.getTable() == null || c.getTable().getName() == null || c.getTable().getName().equalsIgnoreCase(alias)) {
					c.setTable(new Table(alias));
				}
			}
		});
		connect.accept(new ExpressionVisitorAdapter() {
			@Override
			protected void visitBinaryExpression(BinaryExpression b) {
				int prior = b instanceof SupportsOldOracleJoinSyntax ? ((SupportsOldOracleJoinSyntax) b).getOraclePriorPosition()
						: SupportsOldOracleJoinSyntax.NO_ORACLE_PRIOR;
				if (prior == SupportsOldOracleJoinSyntax.NO_ORACLE_PRIOR) {
					super.visitBinaryExpression(b);
					return;
				}
				((SupportsOldOracleJoinSyntax) b).setOraclePriorPosition(SupportsOldOracleJoinSyntax.NO_ORACLE_PRIOR);
				(prior == SupportsOldOracleJoinSyntax.ORACLE_PRIOR_START ? b.getLeftExpression() : b.getRightExpression())
						.accept(new ExpressionVisitorAdapter() {
							@Override
							public void visit(Column c) {
								c.setTable(new Table(cte));
							}
						});
			}
		});
		String with = "WITH RECURSIVE " + cte + "(" + cols + "\"LEVEL\") AS (SELECT " + alias + ".*, 1 FROM " + source + " " + alias
				+ (h.getStartExpression() == null ? "" : " WHERE " + h.getStartExpression()) + " UNION ALL SELECT " + alias + ".*, " + cte
				+ ".\"LEVEL\" + 1 FROM " + source + " " + alias + " JOIN " + cte + " ON " + connect + ") SELECT 1 FROM DUAL";
		List<WithItem> items = new ArrayList<>();
		try {
			items.addAll(((Select) CCJSqlParserUtil.parse(with)).getWithItemsList());
		} catch (Exception e) {
			throw Errors.ora(933, "SQL command not properly ended (hierarchical query not understood: " + e.getMessage().split("\n")[0] + ")");
		}
		if (p.getWithItemsList() != null) {
			items.addAll(p.getWithItemsList());
		}
		p.setWithItemsList(items);
		p.setOracleHierarchical(null);
		p.setOracleSiblings(false);
		p.setFromItem(new Table(cte).withAlias(new Alias(alias, false)));
	}

	private static String alias(FromItem f) {
		if (f.getAlias() != null) {
			return f.getAlias().getName().toUpperCase(Locale.ROOT);
		}
		return f instanceof Table ? ((Table) f).getName().toUpperCase(Locale.ROOT) : "";
	}

	private static void plain(PlainSelect p) {
		List<FromItem> froms = new ArrayList<>();
		froms.add(p.getFromItem());
		if (p.getJoins() != null) {
			for (Join j : p.getJoins()) {
				if (!j.isSimple()) {
					return;
				}
				froms.add(j.getRightItem());
			}
		}
		Map<String, FromItem> byAlias = new LinkedHashMap<>();
		for (FromItem f : froms) {
			byAlias.put(alias(f), f);
		}
		List<Expression> conj = new ArrayList<>();
		conjuncts(p.getWhere(), conj);
		Map<String, List<Expression>> on = new LinkedHashMap<>();
		Map<String, Set<String>> deps = new HashMap<>();
		List<Expression> rest = new ArrayList<>();
		for (Expression c : conj) {
			String outer = null;
			if (c instanceof SupportsOldOracleJoinSyntax && c instanceof BinaryExpression
					&& ((SupportsOldOracleJoinSyntax) c).getOldOracleJoinSyntax() != SupportsOldOracleJoinSyntax.NO_ORACLE_JOIN) {
				BinaryExpression b = (BinaryExpression) c;
				boolean right = ((SupportsOldOracleJoinSyntax) c).getOldOracleJoinSyntax() == SupportsOldOracleJoinSyntax.ORACLE_JOIN_LEFT;
				Set<String> optional = tables(right ? b.getRightExpression() : b.getLeftExpression());
				Set<String> others = tables(right ? b.getLeftExpression() : b.getRightExpression());
				if (optional.size() == 1) {
					outer = optional.iterator().next();
					if (!byAlias.containsKey(outer) && byAlias.size() > 0) {
						outer = null;
					}
				}
				if (outer != null) {
					((SupportsOldOracleJoinSyntax) c).setOldOracleJoinSyntax(SupportsOldOracleJoinSyntax.NO_ORACLE_JOIN);
					on.computeIfAbsent(outer, k -> new ArrayList<>()).add(c);
					others.remove(outer);
					deps.computeIfAbsent(outer, k -> new HashSet<>()).addAll(others);
				}
			}
			if (outer == null) {
				rest.add(c);
			}
		}
		if (on.isEmpty()) {
			return;
		}
		List<String> order = new ArrayList<>();
		for (String a : byAlias.keySet()) {
			if (!on.containsKey(a)) {
				order.add(a);
			}
		}
		List<String> pending = new ArrayList<>(on.keySet());
		while (!pending.isEmpty()) {
			String pick = pending.get(0);
			for (String a : pending) {
				if (order.containsAll(deps.get(a))) {
					pick = a;
					break;
				}
			}
			pending.remove(pick);
			order.add(pick);
		}
		p.setFromItem(byAlias.get(order.get(0)));
		List<Join> joins = new ArrayList<>();
		for (String a : order.subList(1, order.size())) {
			Join j = new Join();
			j.setRightItem(byAlias.get(a));
			if (on.containsKey(a)) {
				j.setLeft(true);
				j.setOnExpressions(Arrays.asList(and(on.get(a))));
			} else {
				j.setCross(true);
			}
			joins.add(j);
		}
		p.setJoins(joins.isEmpty() ? null : joins);
		p.setWhere(rest.isEmpty() ? null : and(rest));
	}

	private static void conjuncts(Expression e, List<Expression> out) {
		if (e instanceof AndExpression) {
			conjuncts(((AndExpression) e).getLeftExpression(), out);
			conjuncts(((AndExpression) e).getRightExpression(), out);
		} else {
			out.add(e);
		}
	}

	private static Expression and(List<Expression> list) {
		Expression e = list.get(0);
		for (int i = 1; i < list.size(); i++) {
			e = new AndExpression(e, list.get(i));
		}
		return e;
	}

	private static Set<String> tables(Expression e) {
		Set<String> out = new HashSet<>();
		e.accept(new ExpressionVisitorAdapter() {
			@Override
			public void visit(Column column) {
				if (column.getTable() != null && column.getTable().getName() != null) {
					out.add(column.getTable().getName().toUpperCase(Locale.ROOT));
				}
			}
		});
		return out;
	}

	/** Splits PL/SQL or script text at top-level ';' (outside quotes, comments and parentheses). */
	public static List<String> split(String text) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		for (String t : tokens(text)) {
			if (t.equals("(")) {
				depth++;
			} else if (t.equals(")")) {
				depth--;
			}
			if (t.equals(";") && depth <= 0) {
				if (cur.toString().trim().length() > 0) {
					out.add(cur.toString().trim());
				}
				cur.setLength(0);
			} else {
				cur.append(t);
			}
		}
		if (cur.toString().trim().length() > 0) {
			out.add(cur.toString().trim());
		}
		return out;
	}

	/** Oracle's INITCAP: the first letter of each word in upper case, the others in lower case. */
	public static String initcap(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		boolean start = true;
		for (char c : text.toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = !Character.isLetterOrDigit(c);
		}
		return sb.toString();
	}

	/** Counts the '?' binds outside quotes and comments. */
	public static int countBinds(String text) {
		int n = 0;
		for (String t : tokens(text)) {
			if (t.equals("?")) {
				n++;
			}
		}
		return n;
	}
}
