/*
 * Orders proposals by relevance, highest first, breaking ties by display string ignoring case.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.plsqlviewer.completion.computer.IPlSqlCompletionProposal;

import java.util.Comparator;

/**
 * A simply comparator class to order proposal objects.
 * 
 * 
 */
public class CompletionProposalComparator implements Comparator<IPlSqlCompletionProposal> {

	@Override
	public int compare(IPlSqlCompletionProposal left, IPlSqlCompletionProposal right) {
		int r1 = left.getRelevance();
		int r2 = right.getRelevance();
		if (r1 == r2) {
			return left.getDisplayString().compareToIgnoreCase(right.getDisplayString());
		}

		// Reversed subtraction sorts in descending order: left 80 and right 0 gives -80, so left
		// comes first.
		return r2 - r1;
	}

}
