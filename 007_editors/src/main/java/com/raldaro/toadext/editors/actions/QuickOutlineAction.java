/*
 * Editor action that shows the quick outline popup of a SQL editor's PL/SQL source viewer. It
 * finds the partition content type at the caret and registers a provider for that content type on
 * the viewer's outline presenter. It then asks the presenter to show its information, all under a
 * busy cursor.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.editors.AbstractSqlEditor;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.ui.util.Hourglass;

import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public final class QuickOutlineAction extends TextEditorAction {

    /**
     * {@inheritDoc}
     */
    public QuickOutlineAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    public void run() {
        if (!validateEditorInputState()) {
            return;
        }
        ITextEditor editor = getTextEditor();
        if (!(editor instanceof AbstractSqlEditor)) {
            return;
        }
        Hourglass.on();
        try {
            AbstractSqlEditor sqlEditor = (AbstractSqlEditor) editor;
            IPlSqlSourceViewer viewer = sqlEditor.getPlSqlSourceViewer();
            int offset = viewer.getTextWidget().getCaretOffset();
            // The cast requires the viewer's outline presenter to be an InformationPresenter,
            // which supplies setInformationProvider and getDocumentPartitioning.
            InformationPresenter presenter = (InformationPresenter) viewer.getOutlinePresenter();
            // Providers are registered per content type, so the one for the caret's partition is
            // set just before showing; true prefers an open partition at a boundary offset. A
            // BadLocationException here is swallowed and no popup appears.
            String contentType = TextUtilities.getContentType(viewer.getDocument(), presenter.getDocumentPartitioning(), offset, true);
            presenter.setInformationProvider(new InformationProvider(), contentType);
            presenter.showInformation();
        } catch (BadLocationException e) {
            // Ignore
        } finally {
            Hourglass.off();
        }
    }

    /**
     * Provider whose subject is the zero-length region at the requested offset and whose
     * information is a fixed string; it holds no outline content itself.
     */
    private static class InformationProvider implements IInformationProvider {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getInformation(ITextViewer textViewer, IRegion subject) {
            return "dummy";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IRegion getSubject(ITextViewer textViewer, int offset) {
            return new Region(offset, 0);
        }
    }
}
