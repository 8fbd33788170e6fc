package com.raldaro.toadext.plsqlviewer.pldoc;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.configuration.PlSqlConfiguration;
import com.raldaro.toadext.plsqlviewer.hyperlinks.IPlSqlHyperlinkRegion;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;

/**
 * Picks the PLDoc source for the caret: a hyperlink target if the caret is on one, otherwise the
 * unit at the caret.
 */
public class PlDocResolverDetector
{
	private final IPlSqlSourceViewer viewer;

	public PlDocResolverDetector(IPlSqlSourceViewer viewer)
	{
		super();
		this.viewer = viewer;
	}

	public IPlDocResolver getResolver()
	{
		final int offset = viewer.getTextWidget().getCaretOffset();
		final IDocument document = viewer.getDocument();
		final IPlSqlParser parser = viewer.getParser();

		return getResolver(getHyperlinkTarget(document, offset), offset, parser);
	}

	/**
	 * @param target the target of the hyperlink where the cursor may be placed, if any
	 * @param offset the offset where the cursor has been placed
	 * @param parser the parser for the current editor
	 * @return the resolver to use
	 */
	IPlDocResolver getResolver(final Object target, final int offset, final IPlSqlParser parser)
	{
		// The checks run in this order. A region target resolves the unit at the region start, not
		// at the caret.
		if (target instanceof INamedModel)
			return new ModelPlDocResolver((INamedModel)target);

		if (target instanceof IRegion)
			return new UnitPlDocResolver(parser, ((IRegion)target).getOffset());

		if (target instanceof IPlDocResolver)
			return (IPlDocResolver)target;

		return new UnitPlDocResolver(parser, offset);
	}

	/**
	 * @param document the document where the cursor is placed
	 * @param offset the offset where the cursor is placed
	 * @return the link target, if any
	 */
	Object getHyperlinkTarget(final IDocument document, final int offset)
	{
		try
		{
			// Every position in the hyperlink category must be an IPlSqlHyperlinkRegion.
			for (Position position : document.getPositions(PlSqlConfiguration.HYPERLINK_CATEGORY))
			{
				// Both ends are inclusive, so a caret just after a link still counts. The first
				// matching position wins.
				if (offset < position.getOffset() || offset > position.getOffset() + position.getLength())
					continue;

				return ((IPlSqlHyperlinkRegion)position).getTarget();
			}

			return null;
		}
		catch (final BadPositionCategoryException e)
		{
			return null;
		}
	}
}
