/*
 * Editor action that comments or uncomments the selected lines through the editor's text operation
 * target. It runs STRIP_PREFIX when every selected line begins with -- after its tabs and spaces
 * are passed through Str.translate with an empty replacement. Otherwise it runs PREFIX, so a mix
 * of commented and uncommented lines gets prefixed.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.ui.util.Hourglass;
import com.raldaro.toadext.util.Str;

import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Uncommented all selected lines in text editor or insert comment to all selected lines if it is not commented.
 *
 */
public final class ToggleCommentAction extends TextEditorAction {

    /**
     * {@inheritDoc}
     */
    public ToggleCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        if (!validateEditorInputState()) {
            return;
        }
        final int operationCode;
        if (isSelectionCommented()) {
            operationCode = ITextOperationTarget.STRIP_PREFIX;
        } else {
            operationCode = ITextOperationTarget.PREFIX;
        }
        Hourglass.on();
        try {
            ITextOperationTarget target = getTextOperationTarget();
            // The operation runs only when the target reports that it can perform it; otherwise
            // the action does nothing.
            if (target.canDoOperation(operationCode)) {
                target.doOperation(operationCode);
            }
        } finally {
            Hourglass.off();
        }

   }

    private ITextOperationTarget getTextOperationTarget() {
        // The operation target comes from the editor's adapter lookup rather than from a field.
        return getTextEditor().getAdapter(ITextOperationTarget.class);
    }

    private boolean isSelectionCommented() {
        ITextEditor editor = getTextEditor();
        ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
        // A negative start or end line means the selection has no line information, and it is
        // treated as uncommented.
        if (selection.getStartLine() < 0 || selection.getEndLine() < 0) {
            return false;
        }
        IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        try {
            // Both end lines are included. For example, "  -- a" and "--b" are both commented and
            // lead to a strip, while "-- a" and "b" return false at the second line.
            for (int i = selection.getStartLine(); i <= selection.getEndLine(); i++) {
                IRegion line = doc.getLineInformation(i);
                String value = doc.get(line.getOffset(), line.getLength());
                String noSpaces = Str.translate(value, "\t ", "");
                if (!noSpaces.startsWith("--")) {
                    return false;
                }
            }
        } catch (BadLocationException e) {
            // A line index the document cannot resolve makes the selection count as commented.
            return true;
        }
        return true;
    }
}
