/*
 * Wraps plain text as PLDoc: the text becomes paragraphs through plainTextToHTML, and null or
 * blank text yields no documentation.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

public class StringInfo extends AbstractProposalInfo
{
	private final String text;

	public StringInfo(final String text)
	{
		this.text = text;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.raldaro.toadext.plsqlviewer.pldoc.AbstractProposalInfo#getBody()
	 */
	@Override
	protected String getBody()
	{
		return PlDocFormatter.plainTextToHTML(this.text);
	}
}
