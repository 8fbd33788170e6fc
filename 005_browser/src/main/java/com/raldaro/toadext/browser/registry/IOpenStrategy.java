/*
 * Implementations answer four questions for a model: which viewer class, which object to display,
 * which tab index and which selection; OpenStrategyRegistry chooses the implementation.
 */
package com.raldaro.toadext.browser.registry;

import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.INamedModel;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Describes how to open a given DBO.
 */
public interface IOpenStrategy {
    Class<? extends AbstractObjectViewer> getViewerClass(INamedModel model);

    AbstractDBO getDBO(INamedModel model);

    int getTabIndex(INamedModel model);

    IStructuredSelection getSelection(INamedModel model);
}
