/*
 * Supplies PLDoc from a classpath resource under /resources/, read whole as text and formatted to
 * HTML by AbstractProposalInfo.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

import java.io.IOException;
import java.io.InputStream;

public class FileInfo extends AbstractProposalInfo
{
	private final String filename;

	public FileInfo(final String filename)
	{
		super();
		this.filename = filename;
	}

	@Override
	protected String getBody()
	{
		final InputStream is = FileInfo.class.getResourceAsStream("/resources/" + filename); //$NON-NLS-1$
		final StringBuilder buf = new StringBuilder(1000);
		
		// A missing resource or a read failure makes getBody return null, so getPlDoc yields null.
		if (is == null)
			return null;

		try
		{
			int c;
			while ((c = is.read()) != -1)
				buf.append((char)c);

			is.close();
			return buf.toString();
		}
		catch (IOException e)
		{
		}

		return null;
	}
}
