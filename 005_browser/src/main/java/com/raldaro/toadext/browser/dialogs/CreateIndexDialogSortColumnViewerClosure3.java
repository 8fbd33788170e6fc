package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;

/**
 * Content provider for sort columns.
 */
class CreateIndexDialogSortColumnViewerClosure3 extends SimpleTableContentProvider {

	CreateIndexDialogSortColumnViewerClosure3(CreateIndexDialog.SortColumnViewer viewer) {
		this.viewer = viewer;
	}
	
	final CreateIndexDialog.SortColumnViewer viewer;

	public Object[] getElements(Object inputElement) {
		return viewer.getInput().toArray();
	}

}
