/*
 * Wraps a named database model as a PL/SQL-context completion template whose pattern has its `$`
 * signs doubled. The description shown gains the owner name for synonyms or the data type for
 * columns. The icon comes from IconFactory, and documentation comes from a fresh ModelInfo on each
 * request.
 */
package com.raldaro.toadext.plsqlviewer.completion.templates;

import com.raldaro.toadext.models.IColumn;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISynonym;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.ModelInfo;
import com.raldaro.toadext.ui.IPlSqlTemplateContextTypeConstants;
import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.graphics.Image;

public class ModelTemplate extends Template implements IPlSqlTemplate {
	private final INamedModel model;
	private final int relevance;

	/**
	 * Name, description and pattern all default to the display name, with relevance 0.
	 */
	public ModelTemplate(INamedModel model) {
		this(model, model.getDisplayName());
	}

	public ModelTemplate(INamedModel model, String pattern) {
		this(model, model.getDisplayName(), model.getDisplayName(), pattern, 0);
	}

	public ModelTemplate(INamedModel model, String name, String description, String pattern, int relevance) {
		super(name, description, IPlSqlTemplateContextTypeConstants.PLSQL_CONTEXT, escape(pattern), true);
		this.model = model;
		this.relevance = relevance;
	}

	@Override
	public String getDescription() {
		String description = super.getDescription();
		// For a synonym named EMP owned by HR this gives "EMP [HR]". For a column, " - " and its
		// data type's toString are appended.
		if (model instanceof ISynonym) {
			description += " [" + ((ISynonym) model).getOwnerName() + "]";
		} else if (model instanceof IColumn) {
			description += " - " + ((IColumn) model).getDataType().toString();
		}
		return description;
	}

	@Override
	public boolean matches(String prefix, String contextTypeId) {
		// The typed prefix is ignored, so matching depends only on the context type id.
		return getContextTypeId().equals(contextTypeId);
	}

	/**
	 * Turns "a$b" into "a$$b" so the engine inserts a literal dollar sign.
	 */
	private static String escape(String text) {
		return text.replace("$", "$$");
	}

	@Override
	public Image getImage() {
		return IconFactory.get(model);
	}

	@Override
	public IPlDocResolver getProposalInfo() {
		return new ModelInfo(model);
	}

	@Override
	public int getRelevance() {
		return relevance;
	}
}
