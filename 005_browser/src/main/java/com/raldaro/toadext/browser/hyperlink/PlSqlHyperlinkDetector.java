package com.raldaro.toadext.browser.hyperlink;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.plsqlviewer.hyperlinks.AbstractPlSqlHyperlinkDetector;

import org.eclipse.jface.text.ITextViewer;

/**
 * A hyperlink detector for detecting hyperlinks to database model objects with
 * the links rendered within the PL/SQL text viewer.
 */
public class PlSqlHyperlinkDetector extends AbstractPlSqlHyperlinkDetector {
    @Override
    protected void openHyperlink(ITextViewer textViewer, Object linkTarget) {
        DetailBrowser.show((IModel) linkTarget, true);
    }

    /**
     * Only model objects count as link targets, which keeps the IModel cast in openHyperlink from
     * failing.
     */
    @Override
    protected boolean isLegalTarget(Object linkTarget) {
        return linkTarget instanceof IModel;
    }
}
