/*
 * Opens the model as itself in one viewer class fixed when the strategy is built, with an empty
 * selection and tab index -1 instead of the 0 that column and method strategies request. The model
 * must be an AbstractDBO, since getDBO casts it directly.
 */
package com.raldaro.toadext.browser.registry;

import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.INamedModel;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class DefaultOpenStrategy implements IOpenStrategy {
    private final Class<? extends AbstractObjectViewer> viewerClass;

    public DefaultOpenStrategy(Class<? extends AbstractObjectViewer> viewerClass) {
        this.viewerClass = viewerClass;
    }

    @Override
    public Class<? extends AbstractObjectViewer> getViewerClass(INamedModel model) {
        return viewerClass;
    }

    @Override
    public AbstractDBO getDBO(INamedModel model) {
        return (AbstractDBO) model;
    }

    @Override
    public IStructuredSelection getSelection(INamedModel model) {
        return StructuredSelection.EMPTY;
    }

    @Override
    public int getTabIndex(INamedModel model) {
        return -1;
    }
}
