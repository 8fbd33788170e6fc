/*
 * Styles Java partitions. Quoted strings get the constant colour, Java keywords are bold, and Java
 * data types get the data type colour. The region text is first passed through Str.mask with
 * MASK_QUOTED_STRINGS and stored in src, which createPresentation and findChar share. Tokens are
 * walked with a running index i, while end marks where the last string literal stops, so tokens
 * inside it are not matched as keywords. Ranges are collected in a StyleRangeList, applied
 * relative to the region offset at the end, and the elapsed time is logged at debug level.
 */
package com.raldaro.toadext.plsqlviewer.configuration.repairer;

import com.raldaro.toadext.core.parser.PlSqlKeywords;
import com.raldaro.toadext.util.Str;

import java.util.Collections;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.ui.PlatformUI;

/**
 * <code>JavaRepairer</code> styles Java code.
 */
public class JavaRepairer implements IPresentationRepairer {

	private static final Logger logger = Logger.getLogger(JavaRepairer.class);
	static final String COLOR_KEYWORDS = "com.raldaro.toadext.java.theme.KEYWORD";
	static final String COLOR_DATATYPES = "com.raldaro.toadext.java.theme.DATATYPE";
	static final String COLOR_STRINGS = "com.raldaro.toadext.java.theme.CONSTANT";
	/**
	 * Lists are checked in array order, and the first list containing a token supplies its colour
	 * and style.
	 */
	private static final KeywordList[] keywords = {
			new KeywordList(PlSqlKeywords.JAVA_KEYWORDS, COLOR_KEYWORDS, SWT.BOLD),
			new KeywordList(PlSqlKeywords.JAVA_DATATYPES, COLOR_DATATYPES, SWT.NORMAL),
			new KeywordList(Collections.singleton("'"), COLOR_STRINGS, SWT.NORMAL),
			new KeywordList(Collections.singleton("\""), COLOR_STRINGS, SWT.NORMAL), };
	/**
	 * Instance state set by createPresentation and read by findChar, so findChar is only valid
	 * during a presentation pass.
	 */
	private char[] src;
	private IDocument document;

	private final ColorRegistry colorRegistry = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();

	@Override
	public void createPresentation(final TextPresentation presentation, final ITypedRegion region) {
		long o = System.currentTimeMillis();
		int offset = region.getOffset();

		presentation.setDefaultStyleRange(new StyleRange(offset, region.getLength(), null, null));
		String text;
		try {
			text = Str.mask(document.get(offset, region.getLength()), Str.MASK_QUOTED_STRINGS);
			src = text.toCharArray();
		} catch (BadLocationException e) {
			return;
		}

		final StyleRangeList list = new StyleRangeList(src);
		final String delim = " \t\n{}()[];\"'";
		final StringTokenizer st = new StringTokenizer(new String(src), delim, true);
		int i = 0;
		int end = 0;
		char c;

		while (st.hasMoreTokens()) {
			final String tok = st.nextToken();
			final int tokenLength = tok.length();

			// A quote can open a string only at or after the end of the previous one. For a quote
			// at i = 4 whose partner is at 7, end becomes 8 and the range length is 4; the tokens
			// at 5 through 7 are then skipped by both checks.
			if (i >= end) {
				c = src[i];
				switch (c) {
				case '"':
					end = findChar('"', i);
					list.add(i, end - i, colorRegistry.get(COLOR_STRINGS), SWT.NORMAL);
					break;
				case '\'':
					end = findChar('\'', i);
					list.add(i, end - i, colorRegistry.get(COLOR_STRINGS), SWT.NORMAL);
					break;
				default:
					break;
				}
			}

			if (i >= end) {
				c = src[i];
				// Tokens starting with a space or a newline are never looked up, and neither are
				// single-character tokens.
				if (c != ' ' && c != '\n' && tokenLength > 1) { // skip blanks and single-character tokens
					boolean found = false;
					for (int m = 0; m < keywords.length && !found; m++) {
						if (keywords[m].hit(tok)) {
							list.add(i, tokenLength, colorRegistry.get(keywords[m].color), keywords[m].style);
							found = true;
						}
					}
				}
			}

			i += tokenLength;
		}

		// Ranges were recorded relative to the region, so the region offset is passed to shift
		// them into document coordinates.
		list.apply(presentation, offset);

		logger.debug("repair " + region.getOffset() + " " + region.getLength() + " " + region.getType() + " " + (System.currentTimeMillis() - o) + " ms");
	}

	/**
	 * Returns the index just past the matching character. An unclosed literal returns src.length,
	 * so its range runs to the end of the region.
	 */
	private int findChar(final char c, final int from) {
		final int length = src.length;

		for (int i = from + 1; i < length; i++) {
			if (src[i] == c) {
				return i + 1;
			}
		}

		return length;
	}

	@Override
	public void setDocument(final IDocument document) {
		this.document = document;
	}
}
