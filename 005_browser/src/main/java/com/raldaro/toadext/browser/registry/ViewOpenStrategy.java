/*
 * Opens a view or a snapshot as itself, choosing SnapshotViewer when the model is a snapshot and
 * ViewViewer for anything else. Like DefaultOpenStrategy it returns an empty selection and tab
 * index -1, and it requires the model to be an AbstractDBO.
 */
package com.raldaro.toadext.browser.registry;

import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.browser.viewer.SnapshotViewer;
import com.raldaro.toadext.browser.viewer.ViewViewer;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.INamedModel;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class ViewOpenStrategy implements IOpenStrategy {
    @Override
    public Class<? extends AbstractObjectViewer> getViewerClass(INamedModel model) {
        return model instanceof IMSnapshot ? SnapshotViewer.class : ViewViewer.class;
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
