/*
 * Subclasses supply a raw body through getBody; getPlDoc returns null when it is null or empty,
 * else PlDocFormatter's HTML.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

public abstract class AbstractProposalInfo implements IPlDocResolver
{
	protected abstract String getBody();

	public String getPlDoc()
	{
		final String body = getBody();
		if (body == null || body.length() == 0) return null;

		return PlDocFormatter.plDocToHtml(body);
	}
}
