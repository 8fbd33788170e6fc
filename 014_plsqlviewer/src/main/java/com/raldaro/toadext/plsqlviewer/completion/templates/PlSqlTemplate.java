/*
 * General PL/SQL-context template carrying an optional icon, documentation resolver and relevance.
 * A `#` suffix on the name is cut off before the name is shown or used as the default pattern, and
 * the cut name is also the default description. When no resolver is given, getProposalInfo can
 * fall back to showing the pattern as plain text.
 */
package com.raldaro.toadext.plsqlviewer.completion.templates;

import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.StringInfo;
import com.raldaro.toadext.ui.IPlSqlTemplateContextTypeConstants;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.graphics.Image;

public class PlSqlTemplate extends Template implements IPlSqlTemplate {
	private final Image image;
	private final IPlDocResolver info;
	private final int relevance;

	public PlSqlTemplate(String name) {
		this(name, null, null);
	}

	public PlSqlTemplate(String name, Image image) {
		this(name, image, (IPlDocResolver) null);
	}

	public PlSqlTemplate(String name, IPlDocResolver info) {
		this(name, null, info);
	}

	public PlSqlTemplate(String name, Image image, IPlDocResolver info) {
		this(name, image, null, info, 0);
	}

	public PlSqlTemplate(String name, Image image, String description, IPlDocResolver info, int relevance) {
		this(name, image, description, preparePattern(name), info, relevance);
	}

	public PlSqlTemplate(String name, Image image, String description, String pattern, IPlDocResolver info, int relevance) {
		// The cut name doubles as the description when none is given.
		super(prepareName(name), description == null ? prepareName(name) : description, IPlSqlTemplateContextTypeConstants.PLSQL_CONTEXT,
				pattern, true);
		this.image = image;
		this.info = info;
		this.relevance = relevance;
	}

	/**
	 * "proc#2" becomes "proc", and a name without `#` is unchanged.
	 */
	private static String prepareName(String name) {
		return name.split("#")[0];
	}

	/**
	 * Doubling `$` makes the name insert literally rather than as a template variable.
	 */
	private static String preparePattern(String name) {
		return prepareName(name).replace("$", "$$");
	}

	/*
	 * @see IPlSqlTemplate#getImage()
	 */
	@Override
	public Image getImage() {
		return image;
	}

	/*
	 * @see IPlSqlTemplate#getProposalInfo()
	 */
	@Override
	public IPlDocResolver getProposalInfo() {
		String pattern = getPattern();
		// The pattern becomes a StringInfo only when it differs from both the description and the
		// name. For name "x" with pattern "x(${a})" a StringInfo is built, but if the pattern is
		// just "x" the result is null.
		return info == null && pattern != null && !getDescription().equals(pattern) && !getName().equals(pattern) ? new StringInfo(
				pattern) : info;
	}

	@Override
	public int getRelevance() {
		return relevance;
	}
}
