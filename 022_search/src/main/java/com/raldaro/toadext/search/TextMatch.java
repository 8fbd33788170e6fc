/*
 * A search match that also carries its LineInfo, which lets the result page group and highlight
 * matches per line.
 */
package com.raldaro.toadext.search;

import org.eclipse.search.ui.text.Match;

class TextMatch extends Match {
	private final LineInfo lineInfo;

	public TextMatch(Object element, int offset, int length, LineInfo line) {
		super(element, offset, length);
		this.lineInfo= line;
	}

	public LineInfo getLineInfo() {
		return this.lineInfo;
	}
}
