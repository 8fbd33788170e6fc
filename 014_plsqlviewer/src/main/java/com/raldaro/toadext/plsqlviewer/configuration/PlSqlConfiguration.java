/*
 * Configures an Eclipse source viewer for PL/SQL, handing each part of the text service its own
 * collaborator: coloring, content assist, double-click selection, reconciling, auto-edit, hover,
 * hyperlinks, information popups and the outline popup. The viewer asks for these through the
 * getter methods. Several getters cast the viewer to IPlSqlSourceViewer, so they only work with
 * viewers that implement it. The partition content types come from PlSqlPartitioner. The getters
 * use those types to decide which helper serves which region of the document.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.plsqlviewer.completion.computer.CompletionProposalComputerRegistry;
import com.raldaro.toadext.plsqlviewer.configuration.repairer.CommentRepairer;
import com.raldaro.toadext.plsqlviewer.configuration.repairer.DocumentationRepairer;
import com.raldaro.toadext.plsqlviewer.configuration.repairer.JavaRepairer;
import com.raldaro.toadext.plsqlviewer.configuration.repairer.PlSqlRepairer;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.prefs.ToadextPreferences;

import java.util.Map;

import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class PlSqlConfiguration extends TextSourceViewerConfiguration {

	public static final String HYPERLINK_CATEGORY = "_plsql_hyperlink";
	
	/**
	 * One shared array is returned for every multi-line comment and doc partition in every viewer,
	 * so the same PlDocAutoEditStrategy instance handles all of them.
	 */
	private static final IAutoEditStrategy[] multiLineCommentAutoEditStrategies = { new PlDocAutoEditStrategy() };
	
	/**
	 * Creates the popup that shows a proposal's extra information, with a new control built for
	 * each request.
	 */
	private static final IInformationControlCreator controlCreator = new IInformationControlCreator() {
		
		@Override
		public IInformationControl createInformationControl(Shell shell) {
			return new BrowserInformationControl(shell, null);
		}
	};
	
	/**
	 * Passing the editors UI preference store lets inherited behavior such as tab width and
	 * hyperlink settings follow the general text editor preferences.
	 */
	public PlSqlConfiguration() {
		super(EditorsUI.getPreferenceStore());
	}
	
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return PlSqlPartitioner.PLSQL_LEGAL_CONTENT_TYPES;
	}

	/**
	 * One damager is shared across all partition types, and each PL/SQL content type without a
	 * special case falls back to a single PlSqlRepairer tied to this viewer.
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		final PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		
		// The cast fails with a ClassCastException if the viewer does not implement
		// IPlSqlSourceViewer.
		final PlSqlRepairer plSqlRepairer = new PlSqlRepairer((IPlSqlSourceViewer) sourceViewer);
		final PlSqlDamager damager = new PlSqlDamager();
		
		for (final String type : PlSqlPartitioner.PLSQL_LEGAL_CONTENT_TYPES) {
			IPresentationRepairer utilizedRepairer = plSqlRepairer;
			
			// Doc partitions get documentation coloring, Java partitions Java coloring and comment
			// partitions plain comment coloring, each with a fresh repairer instance.
			if (type == PlSqlPartitioner.PLSQL_DOC) {
				utilizedRepairer = new DocumentationRepairer();
			} else if (type == PlSqlPartitioner.PLSQL_JAVA_DOC) {
				utilizedRepairer = new DocumentationRepairer();
			} else if (type == PlSqlPartitioner.PLSQL_JAVA_MULTILINE_COMMENT) {
				utilizedRepairer = new JavaRepairer();
			} else if (type == PlSqlPartitioner.PLSQL_JAVA) {
				utilizedRepairer = new JavaRepairer();
			} else if (type == PlSqlPartitioner.PLSQL_MULTILINE_COMMENT || type == PlSqlPartitioner.PLSQL_SINGLELINE_COMMENT) {
				utilizedRepairer = new CommentRepairer();
			}
			
			reconciler.setDamager(damager, type);
			reconciler.setRepairer(utilizedRepairer, type);
		}
		
		return reconciler;
	}

	/**
	 * The default and string partitions share one completion processor and registry, PL/Doc
	 * partitions get their own processor, and every other partition gets no content assist.
	 */
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		final ContentAssistant assistant = new PlSqlContentAssistant();
		final CompletionProposalComputerRegistry registry = new CompletionProposalComputerRegistry();
		final CompletionProcessor processor = new CompletionProcessor(registry);
		assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		assistant.setContentAssistProcessor(new PlDocCompletionProcessor(), PlSqlPartitioner.PLSQL_DOC);
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		assistant.setContentAssistProcessor(processor, PlSqlPartitioner.PLSQL_STRING);
		
		// These preference values only set the starting state; PlSqlContentAssistant keeps them in
		// step when the preferences change later.
		assistant.enableAutoActivation(ToadextPreferences.instance.isAutoActivationEnabled());
		assistant.enableAutoInsert(ToadextPreferences.instance.isInsertSingleProposal());
		assistant.setAutoActivationDelay(ToadextPreferences.instance.getAutoActivationDelay());
		assistant.setProposalPopupOrientation(ContentAssistant.PROPOSAL_OVERLAY);
		// Display.getCurrent() returns null off the UI thread, so this method must be called on
		// the UI thread.
		assistant.setProposalSelectorBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		assistant.setContextInformationPopupOrientation(ContentAssistant.CONTEXT_INFO_ABOVE);
		assistant.setRepeatedInvocationMode(true);
		assistant.setInformationControlCreator(controlCreator);
		// The plugin's dialog settings store the proposal popup size, so a resized popup keeps its
		// size next time.
		assistant.setRestoreCompletionProposalSize(ToadextPlugin.getDefault().getDialogSettings());
		
		return assistant;
	}

	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer viewer, String contentType) {
		return new PlSqlDoubleClickSelector();
	}

	/**
	 * The reconciler is non-incremental, so the strategy gets the whole document on each pass
	 * rather than only the changed region.
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		final PlSqlReconcilingStrategy strategy = new PlSqlReconcilingStrategy((IPlSqlSourceViewer) sourceViewer);
		return new MonoReconciler(strategy, false);
	}
    
    @Override
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
    	// Comment and doc partitions get the comment continuation strategy, plain code gets PL/SQL
    	// auto-indent, and any other type falls back to the superclass strategies.
    	String partitionType = contentType;
    	if (partitionType == PlSqlPartitioner.PLSQL_DOC || partitionType == PlSqlPartitioner.PLSQL_MULTILINE_COMMENT ||
    			partitionType == PlSqlPartitioner.PLSQL_JAVA_DOC || partitionType == PlSqlPartitioner.PLSQL_JAVA_MULTILINE_COMMENT) {
    		return multiLineCommentAutoEditStrategies;
    	} else if (IDocument.DEFAULT_CONTENT_TYPE.equals(partitionType)) {
    		return new IAutoEditStrategy[] { new PlSqlAutoIndentStrategy((IPlSqlSourceViewer) sourceViewer) };
    	}
    	
    	return super.getAutoEditStrategies(sourceViewer, contentType);
    }

    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
    	// Hovers are offered only in plain code partitions; returning null turns hovers off for
    	// comments, strings and the rest.
    	if (IDocument.DEFAULT_CONTENT_TYPE.equals(contentType)) {
    		return new PlSqlTextHover();
    	}
    	
        return null;
    }

    @SuppressWarnings("rawtypes")
	@Override
	public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
		// With a preference store, the superclass reads the hyperlink settings. Without one, a
		// null viewer yields no detectors, and otherwise the registered detectors are used
		// directly.
		if (fPreferenceStore != null) {
			return super.getHyperlinkDetectors(sourceViewer);
		} else if (sourceViewer == null) { 
			return null;
		} else {
			return getRegisteredHyperlinkDetectors(sourceViewer);
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected Map getHyperlinkDetectorTargets(ISourceViewer sourceViewer) {
		final Map targets = super.getHyperlinkDetectorTargets(sourceViewer);
		// Adds the plugin's own target id so that hyperlink detectors registered for that target
		// also apply to this viewer.
		targets.put("com.raldaro.toadext.PlSqlTarget", null);
		return targets;
	}
    
    public IInformationPresenter getInformationPresenter(ISourceViewer sourceViewer) {
		// Uses the same PlSqlTextHover as an information provider for plain code. The popup is at
		// least 100 characters wide and 12 lines tall, and its size is not capped.
		final InformationPresenter presenter = new InformationPresenter(new HoverInformationControlCreator(true));
		presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		presenter.setInformationProvider(new PlSqlTextHover(), IDocument.DEFAULT_CONTENT_TYPE);
		presenter.setSizeConstraints(100, 12, true, false);
		return presenter;
	}
    
	public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType) {		
		// Toggle-comment uses the single-line "--" prefix in every content type.
		return new String[] { "--" };
	}

    private IInformationControlCreator getOutlinePresenterControlCreator(final ISourceViewer sourceViewer) {
		// The cast and the call to getParser() are deferred until a popup is actually created.
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new PlSqlOutlineInformationControl(parent, ((IPlSqlSourceViewer)sourceViewer).getParser());
			}
		};
	}
    
    public IInformationPresenter getOutlinePresenter(ISourceViewer sourceViewer) {
		final InformationPresenter presenter = new InformationPresenter(getOutlinePresenterControlCreator(sourceViewer));
		presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		// A global anchor places the outline popup relative to the viewer as a whole rather than
		// at the caret.
		presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
		presenter.setSizeConstraints(50, 20, true, false);
		return presenter;
	}
    
}
