package com.raldaro.toadext.plsqlviewer.pldoc;

import com.raldaro.toadext.util.Str;

import java.util.StringTokenizer;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

/**
 * Turns PLDoc comment text and plain text into HTML pages styled with the current workbench theme.
 */
public class PlDocFormatter
{
	private static final String PLDOC_BACKGROUND_COLOR = "com.raldaro.toadext.theme.PLDOC_BACKGROUND_COLOR"; //$NON-NLS-1$
	private static final String PLDOC_FONT = "com.raldaro.toadext.theme.PLDOC_FONT"; //$NON-NLS-1$
	// %FONT and %COLOR are replaced with the current theme's values in getHeader()
	private static final String HTML_HEAD = "" + //$NON-NLS-1$
			"<head>" + //$NON-NLS-1$
			"<style CHARSET=\"ISO-8859-1\" TYPE=\"text/css\">" + //$NON-NLS-1$
			"body, h1, h2, h3, h4, h5, h6, p, table, td, " + //$NON-NLS-1$
			"caption, th, ul, ol, dl, li, dd, dt {%FONT}\n" + //$NON-NLS-1$
			"pre\t\t   { font-family: monospace; font-size: 9pt }\n" + //$NON-NLS-1$
			"body\t      { overflow: auto; margin-top: 0; margin-bottom: 4; margin-left: 3; margin-right: 0;\n" + //$NON-NLS-1$
			"             background-color:#%COLOR}\n" + //$NON-NLS-1$
			"h1         \t{ margin-top: 5; margin-bottom: 1 }\t\n" + //$NON-NLS-1$
			"h2         \t{ margin-top: 25; margin-bottom: 3 }\n" + //$NON-NLS-1$
			"h3         \t{ margin-top: 20; margin-bottom: 3 }\n" + //$NON-NLS-1$
			"h4         \t{ margin-top: 20; margin-bottom: 3 }\n" + //$NON-NLS-1$
			"h5         \t{ margin-top: 0; margin-bottom: 0 }\n" + //$NON-NLS-1$
			"p          \t{ margin-top: 4px; margin-bottom: 2px }\n" + //$NON-NLS-1$
			"pre\t      { margin-left: 6 }\n" + //$NON-NLS-1$
			"ul\t      \t{ margin-top: 0; margin-bottom: 5; margin-left: 20px }\n" + //$NON-NLS-1$
			"li\t      \t{ margin-top: 0; margin-bottom: 0 } \n" + //$NON-NLS-1$
			"li p\t      { margin-top: 0; margin-bottom: 0 } \n" + //$NON-NLS-1$
			"p.title\t\t{ font-weight:bold } \n" + //$NON-NLS-1$
			"p.param\t\t{ margin-left: 40px; text-indent: -20px } \n" + //$NON-NLS-1$
			"p.return\t\t{ margin-left: 20px } \n" + //$NON-NLS-1$
			"ol\t      \t{ margin-top: 0; margin-bottom: 10 }\n" + //$NON-NLS-1$
			"dl\t      \t{ margin-top: 0; margin-bottom: 10 }\n" + //$NON-NLS-1$
			"dt\t      \t{ margin-top: 0; margin-bottom: 0; font-weight: bold }\n" + //$NON-NLS-1$
			"dd\t      \t{ margin-top: 0; margin-bottom: 0 }\n" + //$NON-NLS-1$
			"a:link\t   { color: #0000FF }\n" + //$NON-NLS-1$
			"a:hover\t   { color: #000080 }\n" + //$NON-NLS-1$
			"a:visited  \t{ text-decoration: underline }\n" + //$NON-NLS-1$
			"h4         \t{ font-style: italic }\n" + //$NON-NLS-1$
			"strong\t   { font-weight: bold }\n" + //$NON-NLS-1$
			"em\t      \t{ font-style: italic }\n" + //$NON-NLS-1$
			"var\t      { font-style: italic }\n" + //$NON-NLS-1$
			"th\t      \t{ font-weight: bold }\n" + //$NON-NLS-1$
			"</style>" + //$NON-NLS-1$
			"</head>" + //$NON-NLS-1$
			"<body>"; //$NON-NLS-1$

	public static String plDocToHtml(String style)
	{
		final StringBuilder buf = new StringBuilder();
		// Delimiters come back as tokens, so whitespace and newlines are copied into the output
		// unchanged.
		StringTokenizer tokens = new StringTokenizer(style == null? "" : style, " \t\n", true); //$NON-NLS-1$ //$NON-NLS-2$
		boolean wasAt = false;
		boolean isFirst = true;
		boolean isFirstParam = true;
		boolean isFirstException = true;
		boolean isFirstSee = true;

		// The theme lookup needs the UI thread, so the header is built there synchronously before
		// any token is appended.
		Display.getDefault().syncExec
		(
				new Runnable()
				{
					public void run()
					{
						buf.append(getHeader());
					}
				}
		);

		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			
			// A tag is recognised only as a whole whitespace-separated token. For example,
			// "@param:" falls through as plain text.
			if ("@param".equals(token)) //$NON-NLS-1$
			{
				if (isFirstParam)
				{
					buf.append("<p class=\"title\">Parameters:</p>"); //$NON-NLS-1$
					isFirstParam = false;
				}
				
				buf.append("<p class=\"param\"><b>"); //$NON-NLS-1$
				// wasAt makes the next non-whitespace token (the name) bold and then closes the
				// <b>.
				wasAt = true;
			}
			else if ("@return".equals(token)) //$NON-NLS-1$
			{
				buf.append("<p class=\"title\">Returns:</p><p class=\"return\">"); //$NON-NLS-1$
			}
			else if ("@author".equals(token)) //$NON-NLS-1$
			{
				buf.append("<p class=\"title\">Author:</p><p class=\"return\">"); //$NON-NLS-1$
			}
			else if ("@since".equals(token)) //$NON-NLS-1$
			{
				buf.append("<p class=\"title\">Since:</p><p class=\"return\">"); //$NON-NLS-1$
			}
			else if ("@deprecated".equals(token)) //$NON-NLS-1$
			{
				buf.append("<p class=\"title\">deprecated</p><p class=\"return\">"); //$NON-NLS-1$
			}
			else if ("@exception".equals(token)) //$NON-NLS-1$
			{
				if (isFirstException)
				{
					buf.append("<p class=\"title\">Exceptions:</p>"); //$NON-NLS-1$
					isFirstException = false;
				}
				
				buf.append("<p class=\"param\"><b>"); //$NON-NLS-1$
				wasAt = true;
			}
			else if ("@see".equals(token)) //$NON-NLS-1$
			{
				// Several @see entries share one paragraph, separated by line breaks.
				if (isFirstSee)
				{
					buf.append("<p class=\"title\">See also:</p><p class=\"return\">"); //$NON-NLS-1$
					isFirstSee = false;
				}
				else
				{
					buf.append("<br>"); //$NON-NLS-1$
				}
				
				wasAt = true;
			}
			else if (wasAt)
			{
				// handle conditions with no description by skipping that token
				// and not resetting the wasAt variable if it's only whitespace
				if (!token.matches("\\s*{1,}")) //$NON-NLS-1$
				{
					buf.append(token);
					buf.append("</b>"); //$NON-NLS-1$
					wasAt = false; // we have consumed the token following the @
				}
			}
			else 
			{
				// open a <p> before the first non-whitespace token of plain text;
				// whitespace tokens are appended without opening it
				if (isFirst && !token.matches("\\s*{1,}"))
				{
					// the token may already be an opening <p>
					if (!"<p>".equals(token))
						buf.append("<p>");
					isFirst = false;
				}
				buf.append(token);
			}
		}

		buf.append("</body>"); //$NON-NLS-1$

		return buf.toString();
	}
	
	private static String getHeader()
	{
		final ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		// The theme must define both keys. Only the first FontData entry is used.
		final RGB color = theme.getColorRegistry().get(PLDOC_BACKGROUND_COLOR).getRGB();
		final FontData fontData = theme.getFontRegistry().get(PLDOC_FONT).getFontData()[0];

		// Two lowercase hex digits per channel. For example, RGB(255, 255, 225) gives ffffe1.
		String bgColor = String.format("%02x%02x%02x", color.red, color.green, color.blue); //$NON-NLS-1$

		final StringBuilder sb = new StringBuilder();
		
		sb.append("font-family: "); //$NON-NLS-1$
		sb.append(fontData.getName());
		sb.append("; font-size: "); //$NON-NLS-1$
		sb.append(Integer.toString(fontData.getHeight()));
		sb.append("pt "); //$NON-NLS-1$
		
		// %FONT becomes, for example, "font-family: Sans; font-size: 10pt ".
		return HTML_HEAD.replace("%FONT", sb.toString()).replace("%COLOR", bgColor); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public static String plainTextToHTML(String plain)
	{
		// Null or blank text gives null, so callers can fall back to an empty page.
		if (plain == null || plain.trim().length() == 0)
			return null;
		
		plain = plain.trim();

		// if the text already contains paragraph tags, leave its newlines alone
		if (plain.indexOf("<p>") == -1) //$NON-NLS-1$
		{
			// otherwise each newline starts a new paragraph
			plain = Str.rtrim(plain, "\r\n \t").replaceAll("\\n", "</p><p>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		// Each tag is added only when it is missing, so text that already starts or ends with it
		// is not wrapped twice.
		if (!plain.startsWith("<p>")) //$NON-NLS-1$
			plain = "<p>" + plain; //$NON-NLS-1$
		
		if (!plain.endsWith("</p>")) //$NON-NLS-1$
			plain = plain + "</p>"; //$NON-NLS-1$
		
		return plain;
	}
	
	/** Converts a comment into one that is compatible with PlDoc. Strips out the comment delimeters and asterisks. */
	public static String commentToPlDoc(String comment)
	{
		comment = comment.replaceFirst("/\\*{2}", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// The closing delimiter is removed before the line asterisks. Otherwise the next step
		// would leave its slash behind.
		comment = comment.replaceFirst("\\s*\\*/\\s*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		comment = comment.replaceAll("\n\\s*\\*[ \\t]*", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Leading newlines left by the opening line are dropped last.
		comment = comment.replaceFirst("^\n*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return comment;
	}
}
