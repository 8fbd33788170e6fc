package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import org.eclipse.swt.graphics.Image;

/**
 * Label provider for sort columns.
 */
class CreateIndexDialogSortColumnViewerClosure2 extends SimpleTableLabelProvider {

	CreateIndexDialogSortColumnViewerClosure2(CreateIndexDialog.SortColumnViewer viewer) {
		this.viewer = viewer;
	}
	
	final CreateIndexDialog.SortColumnViewer viewer;

	public String getColumnText(Object element, int columnIndex) {
		CreateIndexDialog.SortColumn sc =(CreateIndexDialog.SortColumn)element;
		return sc.column.getName() + (sc.descending ? " (DESC)" : " (ASC)");
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return IconFactory.getImage(((CreateIndexDialog.SortColumn)element).descending ? "sort-desc" : "sort-asc");
	}
	
}
