/*
 * Builds HTML text for hovers and for the information presenter over hyperlink regions in a PL/SQL
 * editor. getHoverRegion finds the hyperlink position under the offset, and getHoverInfo renders
 * that region's target. Database objects get a bold header naming their type and name, which is
 * merged into the object's PlDoc page. Other targets that can resolve PlDoc return that page
 * alone. The information-provider methods reuse the hover methods, so the presenter shows the same
 * text as the hover.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MPackage;
import com.raldaro.toadext.plsqlviewer.hyperlinks.IPlSqlHyperlinkRegion;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.ModelPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.PlDocFormatter;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.swt.widgets.Display;

/**
 * <code>PlSqlTextHover</code> provides information when hovering over hyperlink
 * regions.
 */
class PlSqlTextHover implements ITextHover, ITextHoverExtension, IInformationProvider, IInformationProviderExtension2 {

	@Override
	public String getHoverInfo(final ITextViewer textViewer, final IRegion hoverRegion) {
		final StringBuilder out = new StringBuilder();

		// The cast holds because regions come from getHoverRegion, which returns positions of the
		// hyperlink category.
		final Object target = ((IPlSqlHyperlinkRegion) hoverRegion).getTarget();
		if (target instanceof AbstractDBO) {
			final AbstractDBO dbo = (AbstractDBO) target;
			out.append("<b>");

			if ((Object) dbo instanceof MColumn) {
				// A column header has two lines: the parent's type and qualified name, then the
				// column's type, name and data type.
				IQueryable parent = (IQueryable) dbo.getParent();
				out.append(((AbstractDBO) parent).getType().getDisplayName() + " <i>" + parent.getDisplayName(true));
				out.append("</i>").append("<br/>");
				out.append(dbo.getType().getDisplayName()).append(" <i>");
				out.append(dbo.getDisplayName() + " </b>" + ((MColumn) (Object) dbo).getDataType().toString());
			} else if (dbo instanceof IMethod) {
				// Methods are shown under their package: the package type and qualified name, then
				// the method type, name and parameter string.
				IMPackage parent = (IMPackage) dbo.getParent();
				out.append(parent.getType().getDisplayName() + " <i>");
				out.append(parent.getDisplayName(true));
				out.append("</i>").append("<br/>");
				out.append(dbo.getType().getDisplayName());
				out.append(" <i>");
				out.append(dbo.getDisplayName());
				out.append("</b>");
				// Parameters and return type are read on the UI thread; syncExec blocks until run
				// finishes, so they land in out before the closing tag below.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						out.append(((IMethod) dbo).getParameterString());

						if ((Object) dbo instanceof MPackage.Function) {
							out.append(" ");
							out.append(((MPackage.Function) (Object) dbo).getReturnDataType().toString());
						}
					}
				});

				out.append("</i>");
			} else if (dbo instanceof IStoredDBO) {
				out.append(dbo.getType().getDisplayName()).append(" <i>");
				out.append(((IStoredDBO) dbo).getDisplayName(true));
				out.append("</b>");
			} else {
				out.append(dbo.getType().getDisplayName()).append(" <i>");
				out.append(dbo.getDisplayName());
				out.append("</b>");
			}

			out.append("</i>");

			String html = new ModelPlDocResolver(dbo).getPlDoc();
			if (html == null) {
				return out.append(PlDocFormatter.plDocToHtml(html)).toString();
			} else {
				// The header is inserted right after the opening body tag, so it leads the PlDoc
				// page.
				html = html.replace("<body>", "<body>" + out.toString());
			}

			return html;
		} else if (target instanceof IPlDocResolver) {
			// Non-model targets contribute only their PlDoc; a null page leaves out empty, so an
			// empty string is returned.
			String html = ((IPlDocResolver) target).getPlDoc();
			if (html != null) {
				out.append(html);
			}
		}

		return out.toString();
	}

	@Override
	public IRegion getHoverRegion(final ITextViewer textViewer, final int offset) {
		final IDocument doc = textViewer.getDocument();

		try {
			// Returns the first hyperlink position containing the offset; if the document has no
			// hyperlink category, the exception is swallowed and null means no hover.
			for (Position position : doc.getPositions(PlSqlConfiguration.HYPERLINK_CATEGORY)) {
				if (position.includes(offset)) {
					return (IRegion) position;
				}
			}
		} catch (BadPositionCategoryException e) {
		}

		return null;
	}

	@Override
	public IInformationControlCreator getHoverControlCreator() {
		// The hover and the presenter use the same creator class, differing only in this flag.
		return new HoverInformationControlCreator(false);
	}

	@Override
	public String getInformation(final ITextViewer textViewer, final IRegion subject) {
		String html = getHoverInfo(textViewer, subject);
		// An empty hover string becomes null, so nothing is presented.
		return html.length() == 0 ? null : html;
	}

	@Override
	public IRegion getSubject(final ITextViewer textViewer, final int offset) {
		// The subject is the same hyperlink region the hover uses.
		return getHoverRegion(textViewer, offset);
	}

	@Override
	public IInformationControlCreator getInformationPresenterControlCreator() {
		return new HoverInformationControlCreator(true);
	}
}
