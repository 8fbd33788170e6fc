/*
 * Content-assist processor for the PL/SQL viewer. For each request it checks that the viewer's
 * parser finds a PL/SQL unit at the offset. It then gathers proposals from every computer in the
 * registry and sorts them by relevance, highest first, then by display string ignoring case.
 * Context information is not offered: those methods return null. The proposal popup opens
 * automatically after '.', '%' or '@'.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.plsqlviewer.completion.computer.ICompletionProposalComputer;
import com.raldaro.toadext.plsqlviewer.completion.computer.ICompletionProposalComputerRegistry;
import com.raldaro.toadext.plsqlviewer.completion.computer.IPlSqlCompletionProposal;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

class CompletionProcessor implements IContentAssistProcessor {
	private final ICompletionProposalComputerRegistry registry;

	/**
	 * Constructor for CompletionProcessor.
	 */
	public CompletionProcessor(ICompletionProposalComputerRegistry registry) {
		this.registry = registry;
	}

	/*
	 * @see IContentAssistProcessor
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer textViewer, int documentOffset) {
		// The cast requires this processor to be installed on an IPlSqlSourceViewer; any other
		// viewer throws ClassCastException.
		IPlSqlSourceViewer sourceViewer = (IPlSqlSourceViewer) textViewer;
		List<IPlSqlCompletionProposal> proposals = computeProposals(sourceViewer, documentOffset);
		// Sorting the merged list means relevance, not the registry's order of computers, decides
		// the final order.
		Collections.sort(proposals, new CompletionProposalComparator());
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	private List<IPlSqlCompletionProposal> computeProposals(IPlSqlSourceViewer sourceViewer, int documentOffset) {
		List<IPlSqlCompletionProposal> proposals = new ArrayList<IPlSqlCompletionProposal>();

		IPlSqlParser parser = sourceViewer.getParser();
		// With no parser, or with the offset outside every unit, no computer is asked and the list
		// stays empty.
		if (parser != null && parser.findUnit(new OffsetFilter(documentOffset, IPlSqlUnit.class)) != null) {
			for (ICompletionProposalComputer computer : registry.getComputers()) {
				proposals.addAll(computer.computeCompletionProposals(sourceViewer, documentOffset));
			}
		}
		return proposals;
	}

	/*
	 * @see IContentAssistProcessor
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	/*
	 * @see IContentAssistProcessor
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		// Typing any of these characters starts completion without an explicit request.
		return new char[] { '.', '%', '@' };
	}

	/*
	 * @see IContentAssistProcessor
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/*
	 * @see IContentAssistProcessor
	 */
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/*
	 * @see IContentAssistProcessor
	 */
	public String getErrorMessage() {
		return null;
	}
}
