package com.raldaro.toadext.plsqlviewer.configuration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * This auto edit strategy could be used in the 'plDoc' files.
 * 
 */
class PlDocAutoEditStrategy implements IAutoEditStrategy {
    private static final Pattern BEGIN_COMMENT = Pattern.compile("\\s*/\\*{1,2}\\s*$");
    private static final Pattern COMMENT_LINE = Pattern.compile("\\s*\\*.*");
    /**
     * Used with find, so it stops at the first '*' and takes the whitespace before it and spaces
     * or tabs after it; " * text" yields " * ".
     */
    private static final Pattern BEGIN_COMMENT_TEXT = Pattern.compile("\\s*\\*[ \\t]*");

    @Override
    public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
        // Acts only on pure insertions with no replaced text whose text ends in a legal line
        // delimiter, i.e. a newline being typed.
        if (command.length == 0 && command.text != null && TextUtilities.endsWith(document.getLegalLineDelimiters(), command.text) != -1) {
            try {
                IRegion lineRegion = document.getLineInformationOfOffset(command.offset);
                int lineNumber = document.getLineOfOffset(command.offset);
                String delimiter = command.text;
                String currentLine = document.get(lineRegion.getOffset(), lineRegion.getLength());

                Matcher matcher = BEGIN_COMMENT.matcher(currentLine);
                if (matcher.find()) {
                    String prefix = matcher.group().split("/")[0];
                    String lineDelimiter = document.getLineDelimiter(lineNumber);
                    // The opener is on the last line, so no closing line is added.
                    if (lineDelimiter == null) {
                        command.text += prefix + " * ";
                    } else if (isCommentLine(document, lineNumber + 1)) {
                        command.text += prefix + " * ";
                    } else {
                        // Whatever follows the indentation once the opener is removed; its length
                        // positions the queued closer.
                        String extraText = currentLine.substring(prefix.length()).replaceAll("/\\*{1,2}", "");
                        command.text += prefix + " * ";
                        // The closing line is queued through addCommand at an offset past the
                        // delimiter and that leftover text, with doit cleared.
                        command.doit = false;
                        command.addCommand(command.offset + delimiter.length() + extraText.length(), 0, prefix + " */" + delimiter,
                                command.owner);
                    }
                } else {
                    // Text from the cursor to the end of the line.
                    String lineLeft = document.get(command.offset, lineRegion.getLength() - (command.offset - lineRegion.getOffset()));

                    matcher = BEGIN_COMMENT_TEXT.matcher(lineLeft);
                    if (matcher.find()) {
                        // A star found after the cursor puts the caret past the matched star and
                        // spacing, and the text before the cursor is copied onto the new line.
                        command.caretOffset = command.offset + matcher.group().length();
                        command.text += document.get(lineRegion.getOffset(), command.offset - lineRegion.getOffset());
                    } else {
                        String lineText = document.get(lineRegion.getOffset(), lineRegion.getLength());

                        matcher = BEGIN_COMMENT_TEXT.matcher(lineText);
                        if (matcher.find()) {
                            if (lineText.indexOf("*/") != -1) {
                                String comment = "";
                                String[] prefixes = matcher.group().split("\\*");
                                if (prefixes.length != 0) {
                                    comment += prefixes[0];
                                }
                                if (comment.length() > 0) {
                                    comment = comment.substring(0, comment.length() - 1);
                                }
                                command.text += comment;
                            } else {
                                // Inside a comment the matched prefix repeats, e.g. " * ".
                                command.text += matcher.group();
                            }
                        }
                    }
                }
            } catch (BadLocationException e) {
                // Do nothing
            }
        }
    }

    /**
     * Lines past the document end count as not being comment lines.
     */
    private boolean isCommentLine(IDocument document, int lineNumber) {
        try {
            IRegion lineRegion = document.getLineInformation(lineNumber);
            String currentLine = document.get(lineRegion.getOffset(), lineRegion.getLength());
            return COMMENT_LINE.matcher(currentLine).matches();
        } catch (BadLocationException e) {
            return false;
        }
    }
}
