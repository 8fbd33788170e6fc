/*
 * Wraps a JFace template as a content-assist proposal for the PL/SQL viewer. The template is
 * wrapped in FormattedTemplate, whose pattern is re-indented to the caret column of the completion
 * line and has its tabs expanded when the editor preference asks for spaces. The unwrapped
 * template is kept to supply the display string, image, auto-insert flag and help text.
 * IPlSqlTemplate instances contribute their own image, relevance and PL/Doc info, while plain
 * templates fall back to a generic icon, relevance 0 and their text inside a pre block.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.plsqlviewer.completion.templates.IPlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.HtmlInfo;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.viewer.PlSqlTemplateContext;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.editors.text.EditorsUI;

public class PlSqlTemplateProposal extends TemplateProposal implements IPlSqlCompletionProposal {

    private static final Image TEMPLATE_IMAGE = IconFactory.getImage("template");
    /**
     * The original template without formatting, which getDisplayString, getImage, isAutoInsertable
     * and the additional info read from.
     */
    private final Template template;

    /**
     * A copy of a template whose pattern is recomputed from the document each time getPattern is
     * called.
     */
    static class FormattedTemplate extends Template {

        private final PlSqlTemplateContext context;

        FormattedTemplate(Template template, PlSqlTemplateContext context) {
            super(template);
            this.context = context;
        }

        @Override
        public String getPattern() {
            int offset = context.getCompletionOffset();
            IDocument document = context.getDocument();
            String pattern = super.getPattern();
            try {
                IPlSqlSourceViewer sourceViewer = context.getSourceViewer();
                IRegion region = document.getLineInformationOfOffset(offset);
                // Text from the start of the caret's line up to the caret.
                StringBuilder prefix = new StringBuilder(document.get(region.getOffset(), offset - region.getOffset()));
                // Every character that is not a tab becomes a space, so "\tx := " turns into a tab
                // followed by five spaces and keeps its visual width.
                for (int i = 0; i < prefix.length(); i++) {
                    if (prefix.charAt(i) != '\t') {
                        prefix.setCharAt(i, ' ');
                    }
                }
                String indentation = sourceViewer.getNormalizedIndent(prefix.toString());
                // Each newline in the pattern is followed by the normalized indent, so
                // continuation lines line up under the caret column.
                pattern = pattern.replaceAll("\n", "\n" + indentation);
                // When the editor's spacesForTabs preference is set, tabs are expanded using the
                // tab width of the text widget.
                if (EditorsUI.getPreferenceStore().getBoolean("spacesForTabs")) {
                    pattern = Str.replaceTabsBySpace(pattern, sourceViewer.getTextWidget().getTabs());
                }
                return pattern;
            } catch (BadLocationException e) {
            }
            // Reached after a BadLocationException, returning the pattern without any
            // re-indentation.
            return pattern;
        }

    }

    public PlSqlTemplateProposal(Template template, PlSqlTemplateContext context) {
        // The replacement region is the context's completion offset and length. The image argument
        // is null because getImage is overridden.
        super(new FormattedTemplate(template, context), context, new Region(context.getCompletionOffset(), context.getCompletionLength()),
                null, getTemplateRelevance(template));
        this.template = template;
    }

    private static int getTemplateRelevance(Template template) {
        return (template instanceof IPlSqlTemplate) ? ((IPlSqlTemplate) template).getRelevance() : 0;
    }

    @Override
    public String getDisplayString() {
        // The description of the template is used as the label, not its name.
        return template.getDescription();
    }

    @Override
    public Image getImage() {
        return (template instanceof IPlSqlTemplate) ? ((IPlSqlTemplate) template).getImage() : TEMPLATE_IMAGE;
    }

    @Override
    public String getAdditionalProposalInfo() {
        IPlDocResolver info;
        if (template instanceof IPlSqlTemplate) {
            info = ((IPlSqlTemplate) template).getProposalInfo();
        } else {
            // Tabs in the superclass's info text become two spaces before it is wrapped in a pre
            // block.
            String text = super.getAdditionalProposalInfo().replace("\t", "  ");
            info = new HtmlInfo("<pre>" + text + "</pre>");
        }
        return (info == null) ? null : info.getPlDoc();
    }

    @Override
    public boolean isAutoInsertable() {
        return template.isAutoInsertable();
    }

    /**
     * Point x and y are passed as the offset and length of the new position in the template
     * context.
     */
    public void updateSelectedRange(Point selectedRange) {
        ((PlSqlTemplateContext) getContext()).updatePosition(new Position(selectedRange.x, selectedRange.y));
    }

}
