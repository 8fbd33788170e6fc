package com.raldaro.toadext.ui.viewer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Simple IStructuredContentProvider
 */
public abstract class SimpleTableContentProvider
implements IStructuredContentProvider
{
	/**
	 * No-op
	 */
	@Override
	public void dispose()
	{
		// No-op
	}

	/**
	 * No-op
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// No-op
	}

	/**
	 * Responsible for returning all elements in the structured
	 * data structure managed by this provider.  The objects returned
	 * by this method might be used as model elements in the underlying model.
	 */
	@Override
	public abstract Object[] getElements(Object inputElement);
}
