/*
 * Supplies three ordered detector arrays: one for statements inside PL/SQL blocks, one for members
 * of a type body, and one for top-level create statements and scripts. Each detector's matches
 * returns a Region with a type, the start offset and a length when its construct begins exactly at
 * that offset, or null otherwise. Several detectors reuse a Matcher that each call resets on the
 * new source, and two also store the type picked by their last match, so the instances keep state
 * between calls.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegionDetectorFactory {

	/**
	 * Matches end followed by a word and a semicolon, and picks END_IF, END_LOOP, END_CASE or END
	 * from that word; the choice is stored in the type field during the match and read back
	 * through getType when the Region is built.
	 */
	private static class EndDetector implements IRegionDetector {
		private IType type;

		public IType getType() {
			return type;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.raldaro.toadext.core.parser.IRegionDetector#matches(java.lang.String,
		 * int)
		 */
		public Region matches(String source, int offset) {
			if (source.startsWith("end", offset)) {
				int keywordOffset = Str.findNextNonWhitespace(source, offset
						+ "end".length());
				// A -1 from the whitespace search yields no region, and so does a missing
				// semicolon after the word.
				if (keywordOffset == -1) {
					return null;
				} else {
					int semicolon = source.indexOf(';', keywordOffset);
					if (semicolon == -1) {
						return null;
					}
					// For "end if;" at offset 0, the word starts at 4, the semicolon is at 6, the
					// keyword is "if" and the region has length 7, semicolon included.
					String keyword = source.substring(keywordOffset, semicolon)
							.trim();
					if ("if".equals(keyword)) {
						type = UnitType.END_IF;
					} else if ("loop".equals(keyword)) {
						type = UnitType.END_LOOP;
					} else if ("case".equals(keyword)) {
						type = UnitType.END_CASE;
					} else if ((keywordOffset - "end".length()) != offset
							|| source.charAt(keywordOffset) == ';') {
						// Reached for a labelled end such as "end my_proc;", where whitespace
						// follows end, or for a bare "end;"; text like "endx;" has no gap and no
						// semicolon right after end, so it returns null.
						type = UnitType.END;
					} else {
						return null;
					}
					return new Region(getType(), offset, semicolon - offset + 1);
				}
			}
			return null;
		}
	}

	/**
	 * Matches a declaration of the form name exception starting exactly at the index and types it
	 * EXCEPTION_DECLARATION.
	 */
	public static class ExceptionDeclarationDetector implements
			IRegionDetector {
		private final Matcher pattern = Pattern.compile("\\S+\\s+exception\\s*",
				Pattern.DOTALL).matcher("");

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.raldaro.toadext.core.parser.IRegionDetector#getType()
		 */
		public IType getType() {
			return UnitType.EXCEPTION_DECLARATION;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.raldaro.toadext.core.parser.IRegionDetector#matches(java.lang.String,
		 * int)
		 */
		public Region matches(String source, int index) {
			if (source.indexOf("exception", index) > -1) {
				pattern.reset(source);
				if (pattern.find(index) && pattern.start() == index) {
					// The +1 takes in the character after the match: "e_x exception;" at 0 matches
					// 13 characters and yields length 14, covering the semicolon.
					return new Region(getType(), index, pattern.end() - index
							+ 1);
				}
			}
			return null;
		}
	}

	/**
	 * Matches a bare keyword only when a whitespace character follows it; the region covers the
	 * keyword alone, so "begin\n" gives length 5, while "isx" or a keyword at the very end of
	 * source gives null.
	 */
	private static class KeywordDetector implements IRegionDetector {

		private final String keyword;
		private final IType type;

		KeywordDetector(IType type, String keyword) {
			this.type = type;
			this.keyword = keyword;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.raldaro.toadext.core.parser.IRegionDetector#getType()
		 */
		public IType getType() {
			return type;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.raldaro.toadext.core.parser.IRegionDetector#matches(java.lang.String,
		 * int)
		 */
		public Region matches(String source, int offset) {
			int keywordEnd = offset + keyword.length();
			if (source.startsWith(keyword, offset)
					&& keywordEnd < source.length()
					&& Character.isWhitespace(source.charAt(keywordEnd))) {
				return new Region(getType(), offset, keyword.length());
			}
			return null;
		}
	}

	/**
	 * Tells a procedure or function declaration from one with a body by what the end expression
	 * finds first: a semicolon or end of input selects declarationType, and an is or as selects
	 * procedureType.
	 */
	private static class ProcedureDetector extends RegexDetector {
		private final UnitType declarationType;
		private final UnitType procedureType;
		/**
		 * Written by getEnd on each match and returned by getType, so it is only meaningful once
		 * getEnd has run, as RegexDetector.matches does before building the Region.
		 */
		private UnitType type;

		/**
		 *
		 * @param declarationType
		 *            UnitType if procedure or function is declaration only
		 * @param procedureType
		 *            UnitType if procedure or function has a body
		 * @param regularExpression
		 *            expression matching the opening pattern
		 */
		ProcedureDetector(UnitType declarationType, UnitType procedureType,
				String regularExpression) {
			super(null, regularExpression, "\\s[ai]s(\\s|\\z)|;|\\z", 2);
			this.declarationType = declarationType;
			this.procedureType = procedureType;
		}

		@Override
		protected int getEnd(int startOfBody, String source) {
			matcherEnd.reset(source);
			int index = trim(source, startOfBody, 0);
			if (matcherEnd.find(index)) {
				if (matcherEnd.group().equals(";") || matcherEnd.group().length() == 0) {
					type = declarationType;
					// Trimming removes only whitespace before the match end, so a declaration
					// region keeps its semicolon; at end of input it ends at the last non-blank
					// character.
					return trim(source, matcherEnd.end(), 0);
				} else {
					type = procedureType;
					// For "procedure p is begin", the start match ends at 10 and " is " ends at
					// 15; trim steps back to 14, subtracts 2 to 12 and skips the blank to 11,
					// giving the region "procedure p".
					return trim(source, matcherEnd.end(), 2);
				}
			}
			return -1;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.raldaro.toadext.core.parser.RegexDetector#getType()
		 */
		@Override
		public IType getType() {
			return type;
		}
	}

	/**
	 * A {@link IRegionDetector} using two regular expressions to get start and
	 * end of type.
	 */
	public static class RegexDetector implements IRegionDetector {
		private final IType type;
		private final Matcher matcherStart;
		protected final Matcher matcherEnd;
		private final int correctionValue;
		private final String prefix;

		/**
		 * Constructs a new detector.
		 *
		 * @param type
		 *            the <code>IType</code> this detector should return in
		 *            {@link Region}, if an instance was found
		 * @param startExpression
		 *            expression matching the opening pattern
		 * @param endExpression
		 *            expression matching the closing pattern or
		 *            <code>null</code> if a simple trimming should be applied
		 * @param correctionValue
		 *            number of characters cut off before the end when trimming
		 */
		public RegexDetector(IType type, String startExpression,
				String endExpression, int correctionValue) {
			this.type = type;
			matcherStart = Pattern.compile(startExpression, Pattern.DOTALL).matcher("");
			matcherEnd = endExpression == null ? null : Pattern.compile(
					endExpression, Pattern.DOTALL).matcher(
					"");
			this.correctionValue = correctionValue;
			// ^[a-z]* always matches, possibly empty, so prefix is "lock" for "lock\s+table\s",
			// "create" for create statements, and empty for "<<", "." or a leading group, which
			// leaves every offset to the regex.
			Matcher matcher = Pattern.compile("^[a-z]*").matcher(startExpression);
			matcher.find();
			prefix = startExpression.substring(0, matcher.group().length());
		}

		/**
		 * Tests if start and corresponding end of a PL/SQL type were matched.
		 *
		 * @return the detected {@link Region} or <code>null</code> if start or
		 *         closing pattern was missing.
		 */
		public Region matches(String source, int startIndex) {
			if (!source.startsWith(prefix, startIndex)) {
				return null;
			}
			matcherStart.reset(source);
			// Only a match starting exactly at startIndex counts; find scans forward, so a later
			// match is rejected here.
			if (matcherStart.find(startIndex) && matcherStart.start() == startIndex) {
				int endOffset = getEnd(matcherStart.end(), source);
				return endOffset == -1 ? null : new Region(getType(), startIndex, endOffset
						- startIndex);
			}
			return null;
		}

		/**
		 * For the CASE detector on "case x when 1", the start match ends at 5 and the end match "
		 * when " ends at 12; trim backs up to 11, subtracts 4 to 7 and skips the blank to 6,
		 * giving "case x".
		 */
		protected int getEnd(int startIndex, String source) {
			if (matcherEnd == null) {
				return trim(source, startIndex, correctionValue);
			} else {
				matcherEnd.reset(source);
				// Starting the search before the whitespace consumed by the start pattern lets an
				// end pattern that begins with \s reuse it.
				int index = trim(source, startIndex, 0);
				return matcherEnd.find(index) ? trim(source,
						matcherEnd.end(), correctionValue) : -1;
			}
		}

		

		/**
		 * Moves index back past blanks, tabs, CR and LF before it, then, if corrector is positive,
		 * cuts that many more characters and skips whitespace again; it needs a non-whitespace
		 * character somewhere before index, since charAt(index - 1) has no lower bound check.
		 */
		int trim(String source, int index, int corrector) {
			while (" \t\n\r".indexOf(source.charAt(index - 1)) != -1) {
				index--;
			}
			if (corrector > 0) {
				index -= corrector;
				while (" \t\n\r".indexOf(source.charAt(index - 1)) != -1) {
					--index;
				}
			}
			return index;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.raldaro.toadext.core.parser.IRegionDetector#getType()
		 */
		public IType getType() {
			return type;
		}

		/**
		 * Return the matcher used for end detection.
		 *
		 * @return the <code>Matcher</code> to detect the end of the unit or
		 *         <code>null</code>, if no end expression was set
		 */
		Matcher getMatcherEnd() {
			return matcherEnd;
		}

		@Override
		public String toString() {
			return type.toString();
		}
	}

	/**
	 * This is the last resort detector to be sure, that every part of a source
	 * is delivered. The detected type is OTHER.
	 */
	private static class SemicolonDetector implements IRegionDetector {

		public IType getType() {
			return UnitType.OTHER;
		}

		/**
		 * Never returns null: the region runs through the next semicolon, or to the end of source
		 * when there is none; "x := 1; y" at 0 gives length 7.
		 */
		public Region matches(String source, int offset) {
			int next = source.indexOf(';', offset);
			if (next == -1) {
				next = source.length() - 1;
			}
			return new Region(getType(), offset, next - offset + 1);
		}
	}

	private static class StatementDetector extends RegexDetector {

		public StatementDetector(IType type, String start) {
			// there are possible both, supposedly missing semicolon to separate
			// from the following PL/SQL proc and the \n/ end marker
			super(type, start, "(\n\\s*\n)|(\n/)|;|\\z", 0);
		}

		@Override
		protected int getEnd(int startIndex, String source) {
			Matcher matcherEnd = getMatcherEnd();
			matcherEnd.reset(source);
			// A blank-line terminator, group 1, is left out of the region, while a slash line or
			// semicolon stays in; in "select 1 from dual\n\nselect" the region stops right after
			// dual.
			if (matcherEnd.find(trim(source, startIndex, 0))) {
				return matcherEnd.end()
						- (matcherEnd.group(1) == null ? 0 : matcherEnd.group(1).length());
			} else {
				return -1;
			}
		}
	}
	

	private static class StoredProcedureDetector extends RegexDetector {

		StoredProcedureDetector(IType type, String start) {
			super(type, start, null, 0);
		}

		@Override
		protected int getEnd(int offset, String source) {
			// The region runs through the next slash at a line start, two characters past the
			// newline before it, or to the end of source.
			int end = source.indexOf("\n/", offset);
			return end == -1 ? source.length() : end + 2;
		}
	}

	/**
	 * This detector is to detect those SQL commands without semicolon as
	 * separator and terminated by the next keyword.
	 */
	public static class UnitDetector implements IRegionDetector {
		private final IType type;
		private final String keyword;

		public UnitDetector(IType type, String keyword) {
			this.type = type;
			this.keyword = keyword;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.raldaro.toadext.core.parser.IRegionDetector#getType()
		 */
		public IType getType() {
			return type;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.raldaro.toadext.core.parser.IRegionDetector#matches(java.lang.String,
		 * int)
		 */
		public Region matches(String source, int offset) {
			// The keyword must be followed by a semicolon or whitespace, so "opened" gives null,
			// as does a keyword at the very end of source; a match spans from offset to the end of
			// source.
			if (!source.startsWith(keyword, offset)) {
				return null;
			}
			int nextOffset = offset + keyword.length();
			if (source.length() <= nextOffset) {
				return null;
			}
			char nextCharacter = source.charAt(nextOffset);
			if (nextCharacter == ';'
					|| Character.isWhitespace(nextCharacter)) {
				return new Region(getType(), offset, source.length()
						- offset);
			}
			return null;
		};
	}

	/**
	 * sequence of first element decides priority for pattern detection
	 */
	static final IRegionDetector[] PLSQL_PATTERNS = {
			new RegexDetector(UnitType.IF, "if\\s", "\\sthen\\s|\\z", 0),
			new KeywordDetector(UnitType.ELSE, "else"),
			new RegexDetector(UnitType.ELSIF, "elsif\\s", "\\sthen\\s|\\z", 0),
			new RegexDetector(UnitType.FOR, "for\\s", "\\sloop\\s|\\z", 0),
			new UnitDetector(UnitType.FORALL, "forall"),
			new KeywordDetector(UnitType.LOOP, "loop"),
			new RegexDetector(UnitType.WHILE, "while\\s", "\\sloop\\s|\\z", 0),
			new RegexDetector(UnitType.CASE, "case\\s", "\\swhen\\s", 4),
			new RegexDetector(UnitType.WHEN, "when", "\\sthen\\s", 0),
			new ProcedureDetector(UnitType.PROCEDURE_DECLARATION, UnitType.PROCEDURE, "procedure\\s"),
			new ProcedureDetector(UnitType.FUNCTION_DECLARATION, UnitType.FUNCTION, "function\\s"),
			new UnitDetector(UnitType.CURSOR, "cursor"),
			new KeywordDetector(UnitType.DECLARE, "as"),
			new KeywordDetector(UnitType.DECLARE, "is"),
			new KeywordDetector(UnitType.DECLARE, "declare"),
			new KeywordDetector(UnitType.BEGIN, "begin"),
			new KeywordDetector(UnitType.EXCEPTION, "exception"),
			new UnitDetector(UnitType.PRAGMA, "pragma"),
			new UnitDetector(UnitType.TYPE, "type"),
			new UnitDetector(UnitType.SUBTYPE, "subtype"),
			new UnitDetector(UnitType.OPEN, "open"),
			new UnitDetector(UnitType.FETCH, "fetch"),
			new UnitDetector(UnitType.CLOSE, "close"),
			new RegexDetector(UnitType.LABEL, "<<", ">>", 0),
			new UnitDetector(UnitType.EXIT, "exit"),
			new UnitDetector(UnitType.GOTO, "goto"),
			new UnitDetector(UnitType.SAVEPOINT, "savepoint"),
			new UnitDetector(UnitType.ROLLBACK, "rollback"),
			new RegexDetector(UnitType.LOCK_TABLE, "lock\\s+table\\s", ";|(\n/)|\\z", 0),
			new UnitDetector(UnitType.RAISE, "raise"),
			new UnitDetector(UnitType.RETURN, "return"),
			new UnitDetector(UnitType.SELECT, "select"),
			new UnitDetector(UnitType.INSERT, "insert"),
			new UnitDetector(UnitType.UPDATE, "update"),
			new UnitDetector(UnitType.MERGE, "merge"),
			new UnitDetector(UnitType.DELETE, "delete"),
			new RegexDetector(UnitType.EXECUTE_IMMEDIATE, "execute\\s+immediate\\s", ";|(\n/)|\\z", 0),
			new ExceptionDeclarationDetector(),
			new RegexDetector(UnitType.END, "language\\s+(java|c)\\s", ";|(\n/)|\\z", 0),
			new EndDetector(), new SemicolonDetector()};

	/**
	 * These start expressions begin with a group, so their prefix is empty and the regex is tried
	 * at every offset; member signatures stop before is or as through correction 2, and an
	 * external name clause runs through its semicolon and is typed END.
	 */
	static final IRegionDetector[] TYPE_BODY_PATTERNS = {
			new RegexDetector(UnitType.PROCEDURE,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*member\\s+procedure(\\s+|\\z)",
					"\\s[ai]s\\s", 2),
			new RegexDetector(UnitType.PROCEDURE,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*static\\s+procedure(\\s+|\\z)",
					"\\s[ai]s\\s", 2),
			new RegexDetector(UnitType.FUNCTION,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*member\\s+function(\\s+|\\z)",
					"\\s[ai]s\\s", 2),
			new RegexDetector(UnitType.FUNCTION,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*static\\s+function(\\s+|\\z)",
					"\\s[ai]s\\s", 2),
			new RegexDetector(UnitType.FUNCTION,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*map\\s+member\\s+function(\\s+|\\z)",
					"\\s[ai]s\\s", 2),
			new RegexDetector(UnitType.FUNCTION,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*order\\s+member\\s+function(\\s+|\\z)",
					"\\s[ai]s\\s", 2),
			new RegexDetector(
					UnitType.CONSTRUCTOR,
					"((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*constructor\\s+function(\\s+|\\z)",
					"return\\s+self\\s+as\\s+result\\s+[ai]s\\s", 2),
			new RegexDetector(UnitType.END, "external\\s+name\\s", ";", 0),
	};

	/**
	 * Specific forms come before general ones: package body and type body precede package and
	 * type, whose patterns also accept them because a blank follows the word; the last entry
	 * starts with ".", which under DOTALL matches any character, so it types any remaining
	 * statement as OTHER.
	 */
	static final IRegionDetector[] CREATE_STATEMENT_PATTERNS = {
			new StoredProcedureDetector(ModelType.FUNCTION, "create\\s+(or\\s+replace\\s+)?function(\\s+|\\z)"),
			new RegexDetector(ModelType.JAVA_SOURCE, "create\\s+(or\\s+replace\\s+)?(and\\s+((resolve)|(compile))\\s+)?(noforce\\s+)?java\\s+source\\s+named(\\s+|\\z)", "(\n/\\s*\n)|\\z", 0),
			new StoredProcedureDetector(ModelType.PACKAGE_BODY, "create\\s+(or\\s+replace\\s+)?package\\s+body(\\s+|\\z)"),
			new StoredProcedureDetector(ModelType.PACKAGE, "create\\s+(or\\s+replace\\s+)?package(\\s+|\\z)"),
			new StoredProcedureDetector(ModelType.PROCEDURE, "create\\s+(or\\s+replace\\s+)?procedure(\\s+|\\z)"),
			new StoredProcedureDetector(ModelType.TRIGGER, "create\\s+(or\\s+replace\\s+)?trigger(\\s+|\\z)"),
			new StoredProcedureDetector(ModelType.TYPE_BODY, "create\\s+(or\\s+replace\\s+)?type\\s+body(\\s+|\\z)"),
			new RegexDetector(ModelType.TYPE, "create\\s+(or\\s+replace\\s+)?type(\\s+|\\z)", ";|(\n/\\s*\n)|\\z", 0),
			new RegexDetector(ModelType.VIEW, "create\\s+(or\\s+replace\\s+)?((no\\s+)?force\\s+)?view(\\s+|\\z)", ";|(\n/\\s*\n)|\\z", 0),
			new StoredProcedureDetector(UnitType.BEGIN, "begin\\s+"),
			new StoredProcedureDetector(UnitType.DECLARE, "declare\\s+"),
			new StatementDetector(UnitType.SELECT, "select"),
			new StatementDetector(UnitType.INSERT, "insert"),
			new StatementDetector(UnitType.UPDATE, "update"),
			new StatementDetector(UnitType.MERGE, "merge"),
			new StatementDetector(UnitType.DELETE, "delete"),
			new StatementDetector(UnitType.OTHER, ".")
	};
}
