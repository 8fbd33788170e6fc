package com.raldaro.toadext.search;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.PlatformUI;

/**
 * Styled labels of the search result, decorated by the workbench's label decorators.
 */
public class DecoratingDatabaseSearchLabelProvider extends DecoratingStyledCellLabelProvider implements ILabelProvider {

	public DecoratingDatabaseSearchLabelProvider(DelegatingStyledCellLabelProvider.IStyledLabelProvider provider) {
		super(provider, PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(), null);
	}

	@Override
	public String getText(Object element) {
		return getStyledText(element).getString();
	}
}
