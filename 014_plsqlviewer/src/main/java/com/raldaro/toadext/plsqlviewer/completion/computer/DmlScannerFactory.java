/*
 * Chooses and runs the DML parser that matches a statement's leading keyword. A static table maps
 * one case-insensitive pattern to one parser class for each of DELETE, INSERT, SELECT, UPDATE and
 * MERGE. create returns a fresh parser that has already analyzed the given text.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.dml.DeleteParser;
import com.raldaro.toadext.core.parser.dml.IDmlParser;
import com.raldaro.toadext.core.parser.dml.InsertParser;
import com.raldaro.toadext.core.parser.dml.MergeParser;
import com.raldaro.toadext.core.parser.dml.SelectParser;
import com.raldaro.toadext.core.parser.dml.UpdateParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class DmlScannerFactory
{
	/**
	 * Each pattern is anchored at the start and requires whitespace or end of input after the
	 * keyword. "select" and "select *" match, but "selected" does not. Because of this the
	 * HashMap's iteration order cannot change which parser is chosen.
	 */
	@SuppressWarnings("unchecked")
	private static final Map<Pattern, Class<? extends IDmlParser>> scanners = new HashMap();

	static
	{
		scanners.put(Pattern.compile("^\\s*delete(\\s{1,}|\\z)", Pattern.CASE_INSENSITIVE),
				DeleteParser.class);
		scanners.put(Pattern.compile("^\\s*insert(\\s{1,}|\\z)", Pattern.CASE_INSENSITIVE),
				InsertParser.class);
		scanners.put(Pattern.compile("^\\s*select(\\s{1,}|\\z)", Pattern.CASE_INSENSITIVE),
				SelectParser.class);
		scanners.put(Pattern.compile("^\\s*update(\\s{1,}|\\z)", Pattern.CASE_INSENSITIVE),
				UpdateParser.class);
		scanners.put(Pattern.compile("^\\s*merge(\\s{1,}|\\z)", Pattern.CASE_INSENSITIVE),
				MergeParser.class);
	}

	public static IDmlParser create(String dml)
	{
		for (Entry<Pattern, Class<? extends IDmlParser>> e : scanners.entrySet())
		{
			Matcher matcher = e.getKey().matcher(dml);

			if (matcher.find())
			{
				IDmlParser scanner;
				Class<? extends IDmlParser> templateName = e.getValue();

				try
				{
					// A new parser is built on every call, so parsers are not shared between
					// callers. Reflection or analysis failures are rethrown as
					// IllegalStateException.
					scanner = templateName.newInstance();
					scanner.analyze(dml);
				}
				catch (Exception ex)
				{
					throw new IllegalStateException("can't instantiate DML statement parser", ex);
				}

				return scanner;
			}
		}

		// Text that starts with none of the five keywords is rejected rather than given a default
		// parser.
		throw new IllegalArgumentException("Parameter dml contains no DML statement");
	}
}
