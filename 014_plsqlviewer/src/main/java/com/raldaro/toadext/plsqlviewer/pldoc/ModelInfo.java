/*
 * Supplies PLDoc for a database model by asking ModelPlDocResolver and passing its non-null result
 * through plDocToHtml as the body.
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
	protected String getBody()
	{
		final String plDoc = new ModelPlDocResolver(model).getPlDoc();
		
		if (plDoc == null)
			return null;
		
		return PlDocFormatter.plDocToHtml(plDoc);
	}

}
