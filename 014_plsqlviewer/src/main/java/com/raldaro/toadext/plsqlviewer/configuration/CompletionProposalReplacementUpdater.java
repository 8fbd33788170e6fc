/*
 * Completion listener that hands the viewer's current selection to a PlSqlTemplateProposal
 * whenever the highlighted proposal changes, so that proposal can update the range it replaces.
 * Session start and end need no work, and other proposal types are ignored.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.plsqlviewer.completion.computer.PlSqlTemplateProposal;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A completion listener to update replacement text selection.
 * 
 */
class CompletionProposalReplacementUpdater implements ICompletionListener {
    /**
     * The viewer whose selection is read at each change.
     */
    private final ITextViewer textViewer;

    CompletionProposalReplacementUpdater(ITextViewer textViewer) {
        this.textViewer = textViewer;
    }

    /*
     * @see org.eclipse.jface.text.contentassist.ICompletionListener#assistSessionEnded(org.eclipse.jface.text.contentassist.ContentAssistEvent)
     */
    @Override
    public void assistSessionEnded(ContentAssistEvent event) {
    }

    /*
     * @see org.eclipse.jface.text.contentassist.ICompletionListener#assistSessionStarted(org.eclipse.jface.text.contentassist.ContentAssistEvent)
     */
    @Override
    public void assistSessionStarted(ContentAssistEvent event) {
    }

    /*
     * @see org.eclipse.jface.text.contentassist.ICompletionListener#selectionChanged(org.eclipse.jface.text.contentassist.ICompletionProposal,
     * boolean)
     */
    @Override
    public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
        // The selected range is read anew on every selection change rather than kept from session
        // start.
        if (proposal instanceof PlSqlTemplateProposal) {
            ((PlSqlTemplateProposal) proposal).updateSelectedRange(textViewer.getSelectedRange());
        }
    }
}
