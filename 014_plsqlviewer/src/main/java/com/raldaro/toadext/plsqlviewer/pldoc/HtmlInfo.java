package com.raldaro.toadext.plsqlviewer.pldoc;

/**
 * The same as {@link StringInfo}, but interprets the given string as HTML
 */
public class HtmlInfo extends AbstractProposalInfo
{
	private final String html;

	public HtmlInfo(final String html)
	{
		this.html = html;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.raldaro.toadext.plsqlviewer.pldoc.AbstractProposalInfo#getBody()
	 */
	@Override
	protected String getBody()
	{
		// Returned as is. getPlDoc still passes it through plDocToHtml, which adds the themed
		// header.
		return html;
	}
}
