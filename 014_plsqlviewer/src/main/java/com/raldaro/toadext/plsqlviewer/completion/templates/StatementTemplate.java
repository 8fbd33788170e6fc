/*
 * Statement snippet template whose name is the pattern's leading word, e.g. "IF" from "IF ${cond}
 * THEN". Its documentation is the pattern shown preformatted, with tabs widened to two spaces.
 */
package com.raldaro.toadext.plsqlviewer.completion.templates;

import com.raldaro.toadext.plsqlviewer.pldoc.HtmlInfo;
import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.swt.graphics.Image;

public class StatementTemplate extends PlSqlTemplate {
	private static final Image IMAGE = IconFactory.getImage("template");

	public StatementTemplate(String description, String pattern) {
		super(pattern.split("\\W", 2)[0], IMAGE, description, pattern,
				new HtmlInfo("<pre>" + pattern.replace("\t", "  ") + "</pre>"), 0);
	}

	/**
	 * Never inserted automatically, even as the only proposal.
	 */
	@Override
	public boolean isAutoInsertable() {
		return false;
	}
}
