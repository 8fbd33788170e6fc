/*
 * Detects a hyperlink at the caret by looking up positions registered in the document under the
 * PL/SQL hyperlink category. For the first such position covering the offset whose target a
 * subclass accepts, it returns one hyperlink. Opening that link calls back into the subclass's
 * openHyperlink with the position's target. Subclasses decide which targets are valid and how to
 * open them.
 */
package com.raldaro.toadext.plsqlviewer.hyperlinks;

import com.raldaro.toadext.plsqlviewer.configuration.PlSqlConfiguration;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public abstract class AbstractPlSqlHyperlinkDetector extends AbstractHyperlinkDetector {

    /**
     * Returns null when nothing matches, which JFace treats as no hyperlinks. If the document has
     * no hyperlink category registered, the exception is swallowed and null is returned as well.
     */
    public IHyperlink[] detectHyperlinks(ITextViewer viewer, IRegion region, boolean canShowMultipleHyperlinks) {
        IDocument document = viewer.getDocument();
        try {
            for (Position p : document.getPositions(PlSqlConfiguration.HYPERLINK_CATEGORY)) {
                // Only the start offset of the requested region is tested, so a position matches
                // whenever it covers that offset.
                if (p.includes(region.getOffset()) && p instanceof IPlSqlHyperlinkRegion) {
                    IPlSqlHyperlinkRegion position = (IPlSqlHyperlinkRegion) p;
                    Object target = position.getTarget();
                    if (isLegalTarget(target)) {
                        return new IHyperlink[] { new PlSqlHyperlink(viewer, position) };
                    }
                }
            }
        } catch (BadPositionCategoryException ex) {
        }
        return null;
    }

    protected abstract boolean isLegalTarget(Object target);

    protected abstract void openHyperlink(ITextViewer viewer, Object target);

    /**
     * Non-static inner class, so open() can call the enclosing detector's openHyperlink. The
     * target is read again when the link is opened, not when it is detected.
     */
    private class PlSqlHyperlink implements IHyperlink {
        private final IPlSqlHyperlinkRegion position;
        private final ITextViewer viewer;

        PlSqlHyperlink(ITextViewer viewer, IPlSqlHyperlinkRegion position) {
            this.viewer = viewer;
            this.position = position;
        }

        public IPlSqlHyperlinkRegion getHyperlinkRegion() {
            return position;
        }

        /**
         * Null text and null type label mean the hyperlink presenter shows no label of its own for
         * this link.
         */
        public String getHyperlinkText() {
            return null;
        }

        public String getTypeLabel() {
            return null;
        }

        public void open() {
        	AbstractPlSqlHyperlinkDetector.this.openHyperlink(viewer, position.getTarget());
        }
    }
}
