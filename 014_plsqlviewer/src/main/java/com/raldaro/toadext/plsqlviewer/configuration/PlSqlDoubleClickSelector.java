package com.raldaro.toadext.plsqlviewer.configuration;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Selects the PL/SQL identifier around the caret on double-click, treating letters, digits, $, #
 * and _ as identifier characters. matchWord scans left and right from the caret and leaves
 * fStartPos and fEndPos on the first character outside the word, or -1 and the document length at
 * the ends. selectWord turns those exclusive bounds into a selection.
 */
class PlSqlDoubleClickSelector implements ITextDoubleClickStrategy {

	private ITextViewer fText;
	private int fPos;
	private int fStartPos;
	private int fEndPos;

	public PlSqlDoubleClickSelector() {
	}

	public void doubleClicked(ITextViewer part) {
		fPos = part.getSelectedRange().x;

		if (fPos < 0)
			return;

		fText = part;
		selectWord();
	}

	private boolean isPlSqlIdentifierPart(char ch) {
		return Character.isLetterOrDigit(ch)
			|| ch == '$'
			|| ch == '#'
			|| ch == '_';
	}
	
	/**
	 * For "a := foo$1;" with the caret at 6, the left scan stops on the space at 4 and the right
	 * scan stops on ';' at 10.
	 */
	private boolean matchWord() {
		IDocument doc = fText.getDocument();
		int pos = fPos;

		try {
			int start = pos;
			char c = ' ';

			while (start >= 0) {
				c = doc.getChar(start);
				if (!isPlSqlIdentifierPart(c))
					break;
				--start;
			}
			fStartPos = start;

			int end = pos;
			int length = doc.getLength();

			while (end < length) {
				c = doc.getChar(end);
				if (!isPlSqlIdentifierPart(c))
					break;
				++end;
			}
			fEndPos = end;

		} catch (BadLocationException x) {
			return false;
		}

		return true;
	}

	private void selectWord() {
		if (matchWord()) {
			// Equal bounds happen only when the caret character is not an identifier character, so
			// the caret just stays put; otherwise "a := foo$1;" selects offset 5 with length 5.
			if (fStartPos == fEndPos) {
				fText.setSelectedRange(fStartPos, 0);
			} else {
				fText.setSelectedRange(fStartPos + 1, fEndPos - fStartPos - 1);
			}
		}
	}
}
