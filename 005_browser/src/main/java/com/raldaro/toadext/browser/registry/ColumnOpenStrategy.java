/*
 * Opens a column by showing its owning object rather than the column itself: the viewer is the
 * table viewer when the parent is a table, the snapshot viewer for a snapshot, and the view viewer
 * for any other parent. The displayed object is the parent, the column is passed on as the
 * selection, and tab 0 is requested.
 */
package com.raldaro.toadext.browser.registry;

import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.browser.viewer.SnapshotViewer;
import com.raldaro.toadext.browser.viewer.TableViewer;
import com.raldaro.toadext.browser.viewer.ViewViewer;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.INamedModel;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class ColumnOpenStrategy implements IOpenStrategy {
    @Override
    public Class<? extends AbstractObjectViewer> getViewerClass(INamedModel model) {
        IModel owner = model.getParent();
        if (owner instanceof IMTable) {
            return TableViewer.class;
        } else if (owner instanceof IMSnapshot) {
            return SnapshotViewer.class;
        }
        // Fallback covers views and any parent that is neither a table nor a snapshot.
        return ViewViewer.class;
    }

    @Override
    public AbstractDBO getDBO(INamedModel model) {
        return (AbstractDBO) model.getParent();
    }

    @Override
    public IStructuredSelection getSelection(INamedModel model) {
        return new StructuredSelection(model);
    }

    @Override
    public int getTabIndex(INamedModel model) {
        return 0;
    }
}
