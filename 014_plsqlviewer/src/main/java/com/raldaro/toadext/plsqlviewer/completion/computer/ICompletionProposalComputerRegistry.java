package com.raldaro.toadext.plsqlviewer.completion.computer;

import java.util.List;

/**
 * <code>ICompletionProposalComputerRegistry</code> represents a completion proposal computer registry.
 */
public interface ICompletionProposalComputerRegistry {

    /**
     * Returns a list of all registered completion proposal computers.
     * @return a list of all completion proposal computers
     */
    List<ICompletionProposalComputer> getComputers();

}
