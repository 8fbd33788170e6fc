package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import java.util.List;

/**
 * <code>ICompletionProposalComputer</code> represents a completion proposal computer.
 */
public interface ICompletionProposalComputer {

    /**
     * Returns a list of computed completion proposals valid for the
     * given invocation context. The viewer is used to compute the
     * proposals, the offset denotes the invocation location.
     * @param viewer the viewer used to display the source document
     * @param invocationOffset the offset for which completions should be computed
     * @return a list of completion proposals valid at the offset
     */
    List<IPlSqlCompletionProposal> computeCompletionProposals(IPlSqlSourceViewer viewer, int invocationOffset);

}
