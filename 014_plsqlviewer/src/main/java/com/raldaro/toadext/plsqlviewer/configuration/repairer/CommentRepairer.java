package com.raldaro.toadext.plsqlviewer.configuration.repairer;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.ui.PlatformUI;

/**
 * <code>CommentRepairer</code> colours comments and optimizer hints.
 */
public class CommentRepairer implements IPresentationRepairer {

	/**
	 * Colour registry key for plain comments; COLOR_HINT is the key for optimizer hints.
	 */
	static final String COLOR_COMMENT = "com.raldaro.toadext.plsql.comment.theme.COMMENT";
	static final String COLOR_HINT = "com.raldaro.toadext.plsql.comment.theme.HINT";

	private IDocument document;
	private final ColorRegistry colorRegistry = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();

	/**
	 * Constructor
	 */
	public CommentRepairer() {

	}

	@Override
	public void createPresentation(final TextPresentation presentation, final ITypedRegion region) {
		StyleRange range;

		if (isHint(region)) {
			range = new StyleRange(region.getOffset(), region.getLength(), colorRegistry.get(COLOR_HINT), null);
		} else {
			range = new StyleRange(region.getOffset(), region.getLength(), colorRegistry.get(COLOR_COMMENT), null);
		}

		// A colourless default range resets the region's styling before the coloured range is
		// added on top.
		presentation.setDefaultStyleRange(new StyleRange(region.getOffset(), region.getLength(), null, null));
		presentation.addStyleRange(range);
	}

	private boolean isHint(final ITypedRegion region) {
		try {
			// Reads exactly three characters from the region start. If fewer than three remain in
			// the document, the BadLocationException is swallowed and the region is coloured as a
			// plain comment.
			return "/*+".equals(document.get(region.getOffset(), 3));
		} catch (BadLocationException e) {
		}

		return false;
	}

	@Override
	public void setDocument(final IDocument document) {
		this.document = document;
	}
}
