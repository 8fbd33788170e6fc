/*
 * Offers content-assist proposals inside PL/Doc comments of a PL/SQL source viewer. It proposes
 * "@" tags and HTML tags from a fixed template table, and after "@param" it proposes the names of
 * procedure parameters. computeCompletionProposals calls computeProposals, which reads the word
 * before the caret and the current line up to the caret, decides which kind of proposal applies,
 * and builds the proposals through getFilteredProposals or getParameterProposals. Template
 * proposals share one template context type looked up at construction. Parameters come from the
 * viewer's parser, and every result list is sorted by display string before it is returned.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.core.parser.AbstractProcedure;
import com.raldaro.toadext.core.parser.IParameterizedUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.ParameterScanner;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.viewer.PlSqlTemplateContext;
import com.raldaro.toadext.ui.IPlSqlTemplateContextTypeConstants;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.util.ClassFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

class PlDocCompletionProcessor implements IContentAssistProcessor {

    private static final Image imgTag = IconFactory.getImage("tag");//$NON-NLS-1$

    private static final Image imgAt = IconFactory.getImage("at");//$NON-NLS-1$

    /**
     * Fixed template table; the "@" entries are offered only when the typed word starts with "@",
     * while the "<" entries, opening and closing tags alike, also form the default list shown when
     * nothing is typed.
     */
    private static final PlSqlTemplate[] proposals = { new PlSqlTemplate("@author ${user}", imgAt, "@author", null, 0),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("@deprecated", imgAt), new PlSqlTemplate("@exception", imgAt), new PlSqlTemplate("@param", imgAt),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("@return", imgAt), new PlSqlTemplate("@see", imgAt), new PlSqlTemplate("@since", imgAt),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<a>", imgTag), new PlSqlTemplate("<b>", imgTag), new PlSqlTemplate("<blockquote>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<br>", imgTag), new PlSqlTemplate("<code>", imgTag), new PlSqlTemplate("<dl>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<dd>", imgTag), new PlSqlTemplate("<dt>", imgTag), new PlSqlTemplate("<em>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<h1>", imgTag), new PlSqlTemplate("<h2>", imgTag), new PlSqlTemplate("<h3>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<h4>", imgTag), new PlSqlTemplate("<h5>", imgTag), new PlSqlTemplate("<h6>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<hr>", imgTag), new PlSqlTemplate("<i>", imgTag), new PlSqlTemplate("<li>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<nl>", imgTag), new PlSqlTemplate("<ol>", imgTag), new PlSqlTemplate("<p>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<pre>", imgTag), new PlSqlTemplate("<q>", imgTag), new PlSqlTemplate("<strong>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<tbody>", imgTag), new PlSqlTemplate("<td>", imgTag), new PlSqlTemplate("<th>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("<tr>", imgTag), new PlSqlTemplate("<tt>", imgTag), new PlSqlTemplate("<ul>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</a>", imgTag), new PlSqlTemplate("</b>", imgTag), new PlSqlTemplate("</blockquote>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</br>", imgTag), new PlSqlTemplate("</code>", imgTag), new PlSqlTemplate("</dl>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</dd>", imgTag), new PlSqlTemplate("</dt>", imgTag), new PlSqlTemplate("</em>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</h1>", imgTag), new PlSqlTemplate("</h2>", imgTag), new PlSqlTemplate("</h3>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</h4>", imgTag), new PlSqlTemplate("</h5>", imgTag), new PlSqlTemplate("</h6>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</hr>", imgTag), new PlSqlTemplate("</i>", imgTag), new PlSqlTemplate("</li>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</nl>", imgTag), new PlSqlTemplate("</ol>", imgTag), new PlSqlTemplate("</p>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</pre>", imgTag), new PlSqlTemplate("</q>", imgTag), new PlSqlTemplate("</strong>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</tbody>", imgTag), new PlSqlTemplate("</td>", imgTag), new PlSqlTemplate("</th>", imgTag),//$NON-NLS-1$//$NON-NLS-2$
        new PlSqlTemplate("</tr>", imgTag), new PlSqlTemplate("</tt>", imgTag), new PlSqlTemplate("</ul>", imgTag) };//$NON-NLS-1$//$NON-NLS-2$

    /**
     * Typing either character opens content assist on its own; they are the first characters of
     * every template name.
     */
    private static final char[] autoActivationCharacters = { '<', '@' };

    private static final Pattern paramTagPattern = Pattern.compile(".{0,}(@param)\\s*");

    /**
     * Looked up once in the plugin's registry; every PlSqlTemplateContext built in
     * getFilteredProposals uses it.
     */
    private final TemplateContextType contextType;

    public PlDocCompletionProcessor() {
        contextType = ToadextUiPlugin.getDefault().getContextTypeRegistry().getContextType(IPlSqlTemplateContextTypeConstants.PLSQL_CONTEXT);
    }

    @SuppressWarnings("unchecked")
    private List<ICompletionProposal> computeProposals(IPlSqlSourceViewer sourceViewer, int offset) {
        IDocument document = sourceViewer.getDocument();
        String tagName = "";//$NON-NLS-1$
        try {
            // The word is lowercased so "<B" still matches "<b>"; a BadLocationException leaves
            // tagName empty and falls through to the line check.
            tagName = getEnteredPrefix(document, offset).toLowerCase();
            if (tagName.length() > 0 && (tagName.charAt(0) == '@' || tagName.charAt(0) == '<')) {
                // The word serves both as the text to replace and as the name filter, e.g. "<b"
                // yields "<b>", "<blockquote>" and "<br>" and the two typed characters are
                // overwritten.
                return getFilteredProposals(sourceViewer, tagName, tagName, offset);
            }
        } catch (BadLocationException ex) {
            // ignore
        }

        String lineText = getStartingLineText(document, offset);
        Matcher matcher = paramTagPattern.matcher(lineText);
        if (matcher.find()) {
            tagName  = lineText.substring(matcher.end());
            // in some places it is @param\s+\w so adjust for that
            if (tagName.length() > 0 && Character.isWhitespace(tagName.charAt(0))) {
                tagName = tagName.replace("\\s*", "");
            }
            IPlSqlParser parser = sourceViewer.getParser();
            List<Parameter> parameters = findProcedureParameters(parser, offset);
            List<ICompletionProposal> proposals = getParameterProposals(parameters, tagName, offset);
            // if no parameter matches and the text ends with whitespace then assume the default
            // list is desired
            if (proposals.isEmpty()) {
                if (tagName.length() > 0 && Character.isWhitespace(tagName.charAt(tagName.length() - 1))) {
                    return getFilteredProposals(sourceViewer, "", "<", offset);
                }
            } else {
                return proposals;
            }
        }
        // A word was typed that fits none of the cases, so nothing is proposed rather than the
        // full list.
        if (tagName.length() > 0) {
            return Collections.emptyList();
        }
        // Caret after whitespace or at line start with no "@param": every "<" template is offered
        // and nothing is replaced.
        return getFilteredProposals(sourceViewer, "", "<", offset);
    }

    /**
     * Prefers a procedure unit that starts after the caret while the caret is at or past the
     * IPlSqlBlock from the first findUnit call, which fits a comment written just above the
     * procedure it documents; otherwise uses the statement at the caret if it is parameterized,
     * else returns an empty list.
     */
    static List<Parameter> findProcedureParameters(IPlSqlParser parser, final int offset) {
        final IPlSqlBlock block = (IPlSqlBlock) parser.findUnit(new ClassFilter(IPlSqlBlock.class));
        IParameterizedUnit parameterizedUnit = (IParameterizedUnit) parser.findUnit(new ClassFilter<IPlSqlUnit>(AbstractProcedure.class) {

            @Override
            public boolean matches(IPlSqlUnit unit) {
                if (super.matches(unit) && unit.getOffset() > offset && offset >= block.getOffset()) {
                    return true;
                }
                return false;
            }
        });
        if (parameterizedUnit != null) {
            return new ParameterScanner(parameterizedUnit).getParameters();
        }
        SqlStatement sqlStatement = parser.findStatementAtOffset(offset);
        if (sqlStatement instanceof IParameterizedUnit) {
            return new ParameterScanner((IParameterizedUnit) sqlStatement).getParameters();
        }
        return Collections.emptyList();
    }

    /**
     * The proposal replaces the context's completion range, is labelled with the template
     * description, and shows the resolver's PL/Doc text as extra info when the template has a
     * resolver.
     */
    static ICompletionProposal createCompletionProposal(PlSqlTemplate template, PlSqlTemplateContext context) {
        int completionOffset = context.getCompletionOffset();
        int completionLength = context.getCompletionLength();
        Region region = new Region(completionOffset, completionLength);
        return new TemplateProposal(template, context, region, template.getImage()) {

            @Override
            public String getDisplayString() {
                return template.getDescription();
            }

            @Override
            public String getAdditionalProposalInfo() {
                IPlDocResolver info = template.getProposalInfo();
                return info == null ? null : info.getPlDoc();
            }
        };
    }

    /**
     * Offers each parameter whose name starts with prefix, case-sensitively, inserting only the
     * missing tail at offset without replacing text; e.g. prefix "p_" and name "p_id" insert "id",
     * move the cursor 2 characters on, and are labelled "p_id - " plus the data type.
     */
    private List<ICompletionProposal> getParameterProposals(List<Parameter> parameters, final String prefix, int offset) {
        ArrayList<ICompletionProposal> results = new ArrayList<ICompletionProposal>(parameters.size());
        int prefixLength = prefix.length();
        for (Parameter parameter : parameters) {
            String name = parameter.getName();
            if (name.startsWith(prefix)) {
                CompletionProposal proposal = new CompletionProposal(name.substring(prefixLength), offset, 0, name
                    .length()
                    - prefixLength, IconFactory.getImage("parameter"), //$NON-NLS-1$
                    name + " - " + parameter.getDataType(), null, null);
                results.add(proposal);
            }
        }
        return results;
    }

    /**
     * prefix is the text to overwrite and startsWith filters template names; they differ only for
     * the default list, which replaces nothing yet keeps the "<" templates.
     */
    private List<ICompletionProposal> getFilteredProposals(IPlSqlSourceViewer sourceViewer, String prefix, final String startsWith,
        int offset) {
        ArrayList<ICompletionProposal> results = new ArrayList<ICompletionProposal>();
        int prefixLength = prefix.length();
        // The context covers the prefixLength characters just before offset, so choosing a
        // proposal overwrites what was typed; e.g. offset 20 with prefix "<h" gives Position(18,
        // 2).
        PlSqlTemplateContext context = new PlSqlTemplateContext(contextType, sourceViewer, new Position(offset - prefixLength,
            prefixLength));
        for (PlSqlTemplate template : proposals) {
            if (template.getName().startsWith(startsWith)) {
                ICompletionProposal proposal = createCompletionProposal(template, context);
                results.add(proposal);
            }
        }
        return results;
    }

    public char[] getCompletionProposalAutoActivationCharacters() {
        return autoActivationCharacters;
    }

    /**
     * Retrieves the entered prefix ending at the given offset. Stops at the first whitespace
     * outside of double quotes.
     * 
     * @param document document
     * @param offset offset
     * @return entered prefix
     * @throws BadLocationException BadLocationException
     */
    private String getEnteredPrefix(IDocument document, int offset) throws BadLocationException {
        // Characters are prepended while walking left from offset - 1, so the builder ends in
        // reading order; a double quote is kept and only toggles whether a blank ends the word.
        StringBuilder sb = new StringBuilder();
        boolean quote = false;
        char ch = 0;
        // go backwards until a whitespace
        while (--offset >= 0) {
            ch = document.getChar(offset);
            if (ch == '\"') {
                quote = !quote;
            } else if (!quote && Character.isWhitespace(ch)) {
                offset = -1;
                break;
            }
            sb.insert(0, ch);
        }
        if (offset >= 0 && Arrays.binarySearch(getCompletionProposalAutoActivationCharacters(), ch) != -1) {
            sb.insert(0, ch);
        }
        // Only the text after the first ".." is kept, e.g. "a..b" yields "b".
        int idx = sb.indexOf("..");
        if (idx != -1) {
            return sb.substring(idx + 2);
        }
        return sb.toString();
    }

    /**
     * Returns the caret's line from its start up to offset, or an empty string when the offset is
     * outside the document.
     */
    private String getStartingLineText(IDocument document, int offset) {
        try {
            IRegion region = document.getLineInformationOfOffset(offset);
            return document.get(region.getOffset(), offset - region.getOffset());
        } catch (BadLocationException ex) {
            return "";
        }
    }

    /**
     * Only an IPlSqlSourceViewer supplies the parser and template context; other viewers get an
     * empty array. The sort uses String.compareTo on display strings, so it is case-sensitive.
     */
    public final ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        if (viewer instanceof IPlSqlSourceViewer) {
            List<ICompletionProposal> proposals = computeProposals((IPlSqlSourceViewer) viewer, offset);
            Collections.sort(proposals, new Comparator<ICompletionProposal>() {

                public int compare(ICompletionProposal o1, ICompletionProposal o2) {
                    return o1.getDisplayString().compareTo(o2.getDisplayString());
                }
            });
            return proposals.toArray(new ICompletionProposal[proposals.size()]);
        }
        return new ICompletionProposal[0];
    }

    /**
     * No context information or error message is provided; each of the remaining methods returns
     * null.
     */
    public final IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return null;
    }

    public final char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    public final String getErrorMessage() {
        return null;
    }
}
