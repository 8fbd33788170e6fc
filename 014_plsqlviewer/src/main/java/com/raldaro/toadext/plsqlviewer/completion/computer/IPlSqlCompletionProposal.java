package com.raldaro.toadext.plsqlviewer.completion.computer;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension4;

/**
 * <code>IPlSqlCompletionProposal</code> represents a completion proposal. It provides
 * additional functionality in comparison to the standard completion proposals.
 */
public interface IPlSqlCompletionProposal extends ICompletionProposalExtension4, ICompletionProposal {

    /**
     * Returns the relevance of the completion proposal. Higher relevance means it gets higher
     * preference.
     * @return the relevance of the completion proposal
     */
    int getRelevance();

}
