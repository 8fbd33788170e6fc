/*
 * Supplies a named model's documentation text by returning the body, which a freshly built
 * ModelPlDocResolver produces.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

import com.raldaro.toadext.models.INamedModel;

public class ModelInfo extends AbstractProposalInfo
{
	private final INamedModel model;

	public ModelInfo(final INamedModel model)
	{
		super();
		this.model = model;
	}

	@Override
	public String getPlDoc()
	{
		return getBody();
	}

	@Override
	protected String getBody()
	{
		// A new resolver is built on every call, so no result is cached.
		return new ModelPlDocResolver(model).getPlDoc();
	}

}
