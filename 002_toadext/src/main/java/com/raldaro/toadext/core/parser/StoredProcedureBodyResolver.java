/*
 * Finds where the body of a stored unit starts, at the earliest of the given keywords before the
 * first semicolon, and wraps the rest of the text in a PlSqlBlock built through a static
 * UnitFactory keyed by PLSQL_BLOCK.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.util.Str;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper object to resolve the body of stored procedures.
 *
 */
class StoredProcedureBodyResolver {
	private static final Map<IType, Class<? extends Region>> classMap;
	private static final UnitFactory factory;

	static {
		classMap = new HashMap<IType, Class<? extends Region>>();
		classMap.put(ModelType.PLSQL_BLOCK, PlSqlBlock.class);
		factory = new UnitFactory(classMap);
	}

	private final String[] keywords;

	StoredProcedureBodyResolver(String... keywords) {
		this.keywords = keywords;
	}

	protected PlSqlBlock getBody(IPlSqlUnit parent, int offset, String source) {
		int end = source.indexOf(';');
		if (end == -1) {
			end = source.length();
		}
		String mask = Str.mask(source.substring(0, end), PlSqlParser.PREPARE_FLAGS);
		// Tabs, line breaks and form feeds become blanks, so the keyword search can rely on single
		// spaces around words.
		mask = Str.translate(mask, "\t\n\r\f", "    ");
		int startOfBody = findKeyword(mask);
		Region bodyRegion = new Region(ModelType.PLSQL_BLOCK, offset + startOfBody, source
				.length()
				- startOfBody);
		return createTypedUnit(parent, bodyRegion, source);
	}

	private int findKeyword(String source) {
		// Returns 0 when the text starts with a keyword, otherwise the earliest " keyword " hit
		// plus one, otherwise the length; with keywords is and as, "procedure p is begin" gives
		// 12.
		int index = source.length();
		for (String keyword : keywords) {
			if (source.startsWith(keyword + " ")) { //$NON-NLS-1$
				return 0;
			}
			int blankOffset = source.indexOf(" " + keyword + " "); //$NON-NLS-1$ //$NON-NLS-2$
			if (blankOffset != -1) {
				index = Math.min(index, blankOffset + 1);
			}
		}
		return index;
	}

	protected PlSqlBlock createTypedUnit(IPlSqlUnit parent,
			Region bodyRegion, String string) {
		return factory.createTypedUnit(parent, bodyRegion);
	}
}
