/*
 * Describes one source line of a PL/SQL object: its line number, the offset where the line starts
 * in the same coordinates as match offsets, and its text. The result page compares instances by
 * identity.
 */
package com.raldaro.toadext.search;

import com.raldaro.toadext.models.ICompilableDBO;

class LineInfo {
	private final int lineOffset;
	private final int line;
	private final String lineContent;
	private final ICompilableDBO dbo;

	public LineInfo(ICompilableDBO dbo, int line, int lineOffset, String lineContent) {
		this.dbo = dbo;
		this.line = line;
		this.lineOffset= lineOffset;
		this.lineContent= lineContent;
	}

	public int getLineOffset() {
		return this.lineOffset;
	}

	public int getLine() {
		return this.line;
	}

	public String getContent() {
		return this.lineContent;
	}

	public ICompilableDBO getDBO() {
		return this.dbo;
	}
}
