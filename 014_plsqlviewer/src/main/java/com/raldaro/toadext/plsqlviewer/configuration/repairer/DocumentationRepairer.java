/*
 * Colours PL/Doc comment partitions in layers. The whole region first gets the doc colour, then
 * HTML tags and @-keywords are merged on top. The region text is split on whitespace and angle
 * brackets with the delimiters kept as tokens. A running index i tracks each token's position
 * inside the region so it can be mapped back to document offsets.
 */
package com.raldaro.toadext.plsqlviewer.configuration.repairer;

import java.util.StringTokenizer;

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
 * <code>DocumentationRepairer</code> colours PL/Doc comments, their keywords
 * and HTML tags.
 */
public class DocumentationRepairer implements IPresentationRepairer {

	static final String COLOR_DOC = "com.raldaro.toadext.plsql.comment.theme.PLDOC";
	static final String COLOR_KEYWORD = "com.raldaro.toadext.plsql.comment.theme.PLDOC_KEYWORD";
	static final String COLOR_HTML = "com.raldaro.toadext.plsql.comment.theme.HTML";
	/**
	 * The delimiters are returned as tokens, so the token lengths add up to the region length and
	 * i stays aligned with the text.
	 */
	private static final String DELIMITERS = " \r\t\n<>";
	private IDocument document;
	private final ColorRegistry colorRegistry = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();

	/**
	 * Constructor
	 */
	public DocumentationRepairer() {
	}

	@Override
	public void createPresentation(final TextPresentation presentation, final ITypedRegion region) {
		presentation.setDefaultStyleRange(new StyleRange(region.getOffset(), region.getLength(), null, null));
		presentation.addStyleRange(new StyleRange(region.getOffset(), region.getLength(), colorRegistry.get(COLOR_DOC), null));
		int offset = region.getOffset();

		final String text;
		try {
			text = document.get(region.getOffset(), region.getLength());
		} catch (BadLocationException e) {
			return;
		}

		StringTokenizer st = new StringTokenizer(text, DELIMITERS, true);
		int i = 0;

		while (st.hasMoreTokens()) {
			final String tok = st.nextToken();
			int tokenLength = tok.length();

			char c = tok.charAt(0);
			switch (c) {
			case '<':
				// The search for '>' runs over the document from the '<', not just the region, so
				// a tag may be closed after the region ends. For a region at 200 with '<' at i =
				// 5, a '>' at 207 gives a range from 205 of length 207 - 5 + 1 - 200 = 3, covering
				// "<b>".
				final int end = indexOf(">", i + offset);
				if (end > -1) {
					final StyleRange sr = new StyleRange(i + offset, end - i + 1 - offset, colorRegistry.get(COLOR_HTML), null, SWT.NORMAL);
					presentation.mergeStyleRange(sr);
				}
				break;
			// The token runs up to the next delimiter, so a word such as "@param" is styled whole
			// in bold keyword colour.
			case '@':
				final StyleRange sr = new StyleRange(i + offset, tokenLength, colorRegistry.get(COLOR_KEYWORD), null, SWT.BOLD);
				presentation.mergeStyleRange(sr);
				break;
			}

			// The index advances for every token, delimiters included.
			i += tokenLength;
		}
	}


	@Override
	public void setDocument(final IDocument document) {
		this.document = document;
	}

	/**
	 * Scans the document character by character from an absolute offset. The first character is
	 * compared before fetching a substring. It returns the absolute offset of the match, or -1
	 * once reading past the end raises BadLocationException.
	 */
	private int indexOf(final String s, final int from) {
		char first = s.charAt(0);
		try {
			// runs until found or until the end of the document raises BadLocationException
			for (int i = from; true; i++) {
				if (first == document.getChar(i)) {
					if (s.equals(document.get(i, s.length()))) {
						return i;
					}
				}
			}
		} catch (BadLocationException e) {
		}

		return -1;
	}
}
