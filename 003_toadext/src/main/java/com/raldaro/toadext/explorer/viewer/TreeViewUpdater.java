package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.ui.util.ModelCollectionAdapterUI;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * This is a utility class that updates a ModelView controlled by a TreeViewer
 * 
 */
class TreeViewUpdater<M extends IModel> extends ModelCollectionAdapterUI<M> {
	private final TreeViewer viewer;

	public TreeViewUpdater(TreeViewer viewer) {
		super(viewer.getControl());
		this.viewer = viewer;
	}

	/**
	 * Refresh the whole tree when a name changed, otherwise only the changed
	 * model and its children.
	 */
	@SuppressWarnings("nls")
	@Override
	protected void modelChanged(M model, final ModelProperty property) {
		// A name change refreshes the whole tree. Any other property refreshes only the changed
		// model's subtree, with labels updated.
		if (property == INamedModel.PROP_NAME) {
			viewer.refresh(true);
		} else {
			viewer.refresh(model, true);
		}
	}

	/**
	 * Remove a node from the tree. Its parent (if it has one) will not be
	 * refreshed.
	 */
	@Override
	protected void modelRemoved(IModelCollection<M> collection, M removedObject) {
		viewer.remove(removedObject);
	}

	@Override
	protected void modelAdded(IModelCollection<M> collection, M model) {
		// An addition refreshes the whole tree instead of inserting the single node.
		viewer.refresh(true);
	}

	/**
	 * Refresh the complete tree and reapply the current selection.
	 */
	@Override
	protected void collectionResolved(IModelCollection<M> collection) {
		viewer.refresh();
		// Setting the selection again re-maps it onto the refreshed elements.
		viewer.setSelection(viewer.getSelection());
	}
}
