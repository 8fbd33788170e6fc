/*
 * Base command handler that converts the text selected in the active workbench window with a
 * subclass's convert method. It delivers the result either into the active editor or onto the
 * system clipboard. Each subclass passes the key of a boolean preference: when that preference is
 * true the result goes to the clipboard, otherwise it replaces the selection. The handler is
 * enabled only while the window's selection is a non-empty TextSelection. The selection is looked
 * up again at each step rather than kept in a field.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Abstract clas for convert code action
 *
 */
abstract class ConvertCodeAction extends AbstractHandler {

    /**
     * Key of the boolean preference in the plugin store that chooses clipboard output over
     * in-place replacement.
     */
    private final String preferenceId;

    protected ConvertCodeAction(String preferenceId) {
        this.preferenceId = preferenceId;
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        TextSelection selection = getSelection();
        if (selection != null) {
            ToadextEditorsPlugin plugin = ToadextEditorsPlugin.getDefault();
            boolean stripToClipboard = plugin.getPreferenceStore().getBoolean(preferenceId);
            // Conversion happens before the output choice, so both paths deliver the same
            // converted text.
            String formatSelection = convert(selection.getText());
            if (!stripToClipboard) {
                setStringAtSelection(formatSelection);
            } else {
                Clipboard clipboard = new Clipboard(plugin.getWorkbench().getDisplay());
                // Only a plain-text transfer is offered, and the clipboard is disposed right after
                // to release its native resource.
                clipboard.setContents(new Object[] { formatSelection }, new Transfer[] { TextTransfer.getInstance() });
                clipboard.dispose();
            }
        }
        return null;
    }

    protected abstract String convert(String textToConvert);

    /**
     * Returns current selection in the current editor in active window.
     * @return current selection
     */
    private TextSelection getSelection() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            ISelection selection = window.getSelectionService().getSelection();
            if (selection instanceof TextSelection && ((TextSelection) selection).getLength() > 0) {
                return (TextSelection) selection;
            }
        }
        return null;
    }

    /**
     * Sets text at selection in active editor.
     * @param text the text
     */
    private void setStringAtSelection(String text) {
        // Fetched again here rather than passed in; the replaced range is this selection's offset
        // and length.
        final TextSelection selection = getSelection();
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            IEditorPart editor = window.getActivePage().getActiveEditor();
            if (editor instanceof ITextEditor) {
                final IDocument document = ((ITextEditor) editor).getDocumentProvider().getDocument(((ITextEditor) editor).getEditorInput());
                // SafeRunnable reports an exception from replace instead of letting it propagate
                // out of the command.
                SafeRunnable.run(new SafeRunnable() {
                    public void run() throws Exception {
                        document.replace(((ITextSelection) selection).getOffset(), ((ITextSelection) selection).getLength(), text);
                    }
                });
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // Same test as getSelection, so the command is disabled when nothing, or only an empty
        // range, is selected.
        if (super.isEnabled() && getSelection() != null) {
            return true;
        }
        return false;
    }
}
