/*
 * Adjusts PL/SQL indentation while the user types by rewriting DocumentCommands before they are
 * applied. On a newline it indents the new line one unit deeper after lines ending in then, loop,
 * as, is or declare, a lone begin or case, an elsif ... then line, or an else or exception line;
 * otherwise it copies the current indent, and some branches also re-indent the current line. A
 * space typed on an elsif line, or a semicolon typed on an end, end if, end loop or end case line,
 * moves that line out relative to the line above. Keyword patterns are made case-insensitive by
 * makePattern, and widths come from the viewer's indent normalization.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.util.IFilter;
import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

class PlSqlAutoIndentStrategy implements IAutoEditStrategy {

    /**
     * Each lowercase letter becomes a two-letter class, but a character right after a backslash is
     * copied as is so escapes keep their meaning; e.g. end\s becomes [Ee][Nn][Dd]\s.
     */
    private static Pattern makePattern(final String pattern) {
        StringBuilder sb = new StringBuilder();
        boolean protect = false;
        for (int i = 0; i < pattern.length(); ++i) {
            char c = pattern.charAt(i);
            if (c == '\\') {
                protect = true;
                sb.append(c);
            } else {
                if (!protect && Character.isLowerCase(c)) {
                    sb.append('[').append(Character.toUpperCase(c)).append(c).append(']');
                } else {
                    sb.append(c);
                }
                protect = false;
            }
        }
        return Pattern.compile(sb.toString());
    }

    private static final Pattern indentElsifPattern = makePattern("(\\s|^)elsif\\s.*\\sthen\\s*$");

    private static final Pattern indentPattern = makePattern("((\\s)|^)((then)|(loop)|(as)|(is)|(declare))\\s*$");

    private static final Pattern unindentPattern = makePattern("^\\s*(end)((\\s+((if)|(loop)|(case)))|\\s*$)");

    /**
     * Matches closers written without a blank, such as endif; on ";" a space is then inserted
     * after end.
     */
    private static final Pattern unindentPattern2 = makePattern("^\\s*((endif)|(endloop)|(endcase))\\s*$");

    private static final Pattern unindentElsePattern = makePattern("^\\s*((else)|(exception))\\s*");

    private static final Pattern unindentElsifPattern = makePattern("^\\s*(elsif)");

    private static final Pattern indentCasePattern = makePattern("^\\s*(case)\\s*$");

    private static final Pattern indentBeginPattern = makePattern("^\\s*(begin)\\s*$");

    private final IPlSqlSourceViewer sourceViewer;

    public PlSqlAutoIndentStrategy(IPlSqlSourceViewer sourceViewer) {
        this.sourceViewer = sourceViewer;
    }

    /**
     * lineOffset is a line number, not a character offset.
     */
    public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
        try {
            int lineOffset = document.getLineOfOffset(command.offset);
            // Runs only for a pure insertion ending in a line delimiter; lineText is the current
            // line up to the caret, before the newline.
            if (command.length == 0 && command.text != null && TextUtilities.endsWith(document.getLegalLineDelimiters(), command.text) != -1) {
                IRegion remaining = document.getLineInformationOfOffset(command.offset);
                String lineText = document.get(remaining.getOffset(), command.offset - remaining.getOffset());
                String indentUnit = sourceViewer.getNormalizedIndent("\t");
                String indent = sourceViewer.getNormalizedIndent(Str.getLeadingWhitespaces(lineText));
                // Checked before indentPattern, because an elsif ... then line also ends in then
                // and would otherwise get the plain extra indent without re-indenting its own
                // line.
                if (indentElsifPattern.matcher(lineText).find()) {
                    String newIndent = getNewLineIndent(document, lineOffset, indentElsifPattern);
                    replaceLineIndent(document, command, newIndent);
                    command.text += (newIndent == null ? "" : newIndent) + indentUnit;
                } else if (indentPattern.matcher(lineText).find()) {
                    command.text += indent + indentUnit;
                } else if (indentBeginPattern.matcher(lineText).find()) {
                    // When the enclosing block's header is on another line than its begin, the
                    // begin line is aligned to the header's indent and the new line goes one unit
                    // deeper than that header.
                    IPlSqlUnit parentUnit = sourceViewer.getParser().findUnit((IFilter) new OffsetFilter(command.offset, IPlSqlBlock.class));
                    if (parentUnit instanceof IPlSqlBlock) {
                        IPlSqlBlock block = (IPlSqlBlock) parentUnit;
                        int blockStartingLine = document.getLineOfOffset(block.getOffset());
                        int blockBeginLine = document.getLineOfOffset(block.getBeginOffset());
                        if (blockStartingLine != blockBeginLine) {
                            lineText = getLineText(document, blockStartingLine);
                            indent = sourceViewer.getNormalizedIndent(Str.getLeadingWhitespaces(lineText));
                            command.text += indent + indentUnit;
                            replaceLineIndent(document, command, indent);
                            return;
                        }
                    }
                    command.text += indent + indentUnit;
                } else if (indentCasePattern.matcher(lineText).find()) {
                    command.text += indent + indentUnit;
                } else if (unindentElsePattern.matcher(lineText).find()) {
                    String newLineIndent = getNewLineIndent(document, lineOffset, unindentElsePattern);
                    command.text += (newLineIndent == null ? "" : newLineIndent) + indentUnit;
                    replaceLineIndent(document, command, newLineIndent);
                } else {
                    command.text += indent;
                }
            }
            // For a single typed space or semicolon the current line is matched as it was before
            // the character is inserted.
            if (command.length == 0) {
                if (" ".equals(command.text)) {
                    String newLineIndent = getNewLineIndent(document, lineOffset, unindentElsifPattern);
                    replaceLineIndent(document, command, newLineIndent);
                } else if (";".equals(command.text)) {
                    String lineText = getLineText(document, lineOffset);
                    Matcher matcher = unindentPattern2.matcher(lineText);
                    String newIndent;
                    int lineOffsetLocation = document.getLineOffset(lineOffset);
                    if (matcher.find()) {
                        // Clearing doit and adding a command inserts a space right after end, so
                        // endif becomes end if; the index is taken on the lowercased line so END
                        // is found too.
                        command.doit = false;
                        command.caretOffset = command.offset;
                        command.addCommand(lineOffsetLocation + lineText.toLowerCase().indexOf("end") + 3, 0, " ", command.owner);
                        newIndent = getNewLineIndent(document, lineOffset, unindentPattern2);
                    } else {
                        newIndent = getNewLineIndent(document, lineOffset, unindentPattern);
                    }
                    replaceLineIndent(document, command, newIndent);
                }
            }
        } catch (BadLocationException ex) {
            // ignore
        }
    }

    /**
     * Returns null, meaning leave the line alone, unless the line number is above 1 and the line
     * matches pattern. A matching line indented at least as deep as the line above goes one unit
     * left of that line, and one already further left keeps its indent; e.g. with a 4-wide unit,
     * indents 8 over 8 give 4 characters and 4 under 8 stay 4.
     */
    private String getNewLineIndent(IDocument document, int lineOffset, Pattern pattern) throws BadLocationException {
        if (lineOffset > 1) {
            String lineText = getLineText(document, lineOffset);
            if (pattern.matcher(lineText).find()) {
                String indent = sourceViewer.getNormalizedIndent(Str.getLeadingWhitespaces(lineText));
                lineText = getLineText(document, lineOffset - 1);
                String linePrecedingIndent = sourceViewer.getNormalizedIndent(Str.getLeadingWhitespaces(lineText));
                if (indent.length() >= linePrecedingIndent.length()) {
                    int tabWidth = sourceViewer.getNormalizedIndent("\t").length();
                    return linePrecedingIndent.length() < tabWidth ? "" : linePrecedingIndent.substring(tabWidth);
                }
                return indent;
            }
        }
        return null;
    }

    /**
     * Overwrites the leading whitespace of the caret's line through an added command and keeps the
     * caret at the command offset; null leaves the command unchanged.
     */
    private static void replaceLineIndent(IDocument document, DocumentCommand command, String newIndent) throws BadLocationException {
        if (newIndent != null) {
            int lineOffset = document.getLineOfOffset(command.offset);
            String lineText = getLineText(document, lineOffset);
            String oldIndent = Str.getLeadingWhitespaces(lineText);
            command.doit = false;
            command.caretOffset = command.offset;
            command.addCommand(document.getLineOffset(lineOffset), oldIndent.length(), newIndent, command.owner);
        }
    }

    private static String getLineText(IDocument document, int lineOffset) throws BadLocationException {
        IRegion region = document.getLineInformation(lineOffset);
        return document.get(region.getOffset(), region.getLength());
    }
}
