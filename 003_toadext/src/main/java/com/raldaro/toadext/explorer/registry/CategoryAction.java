/*
 * Turns an action element from the plug-in configuration into a JFace Action. Its label, tooltip
 * and icons come from the element's attributes, and running it is forwarded to a delegate created
 * from the "class" attribute. The constructor creates the delegate before initializing it, so the
 * delegate exists when any init call is made. Delegates that implement IActionDelegate2 also
 * receive SWT run events and the view's selection changes.
 */
package com.raldaro.toadext.explorer.registry;

import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

class CategoryAction extends Action {
	private IActionDelegate delegate;
	private final IViewPart viewPart;
	private final IConfigurationElement config;

	public CategoryAction(IViewPart viewPart, IConfigurationElement config) {
		this.viewPart = viewPart;
		this.config = config;
		createDelegate();
		configureDelegate();
	}
	
	private void createDelegate() {
		try {
			// A failure to create the delegate is rethrown unchecked, which aborts construction of
			// this action and of the Category.getActions call that is building it.
			delegate = (IActionDelegate) config.createExecutableExtension("class");
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}

	private void configureDelegate() {
		if (delegate instanceof IViewActionDelegate) {
			((IViewActionDelegate) delegate).init(viewPart);
		}
		
		// The view site must already have a selection provider, because its result is used without
		// a null check. The delegate is initialized with this action, and the listener added here
		// forwards each selection change to it.
		if (delegate instanceof IActionDelegate2) {
			ISelectionProvider selectionProvider = viewPart.getSite().getSelectionProvider();
			
			((IActionDelegate2) delegate).init(this);
			selectionProvider.addSelectionChangedListener(new SelectionChangedListener());			
		}
	}
	

	@Override
	public String getText() {
		return config.getAttribute("label");
	}
	
	@Override
	public String getToolTipText() {
		return config.getAttribute("tooltip");
	}
	
	@Override
	public ImageDescriptor getImageDescriptor() {
		String key = config.getAttribute("icon");
		// The enabled icon is looked up with flag true. The disabled variant below uses false and
		// yields null when IconFactory has no image for it.
		return ImageDescriptor.createFromImage(IconFactory.getImage(key, true));
	}
	
	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		String key = config.getAttribute("icon");
		Image image = IconFactory.getImage(key, false);
		return image == null ? null : ImageDescriptor.createFromImage(image);
	}

	@Override
	public void run() {
		delegate.run(this);
	}

	/**
	 * Only IActionDelegate2 delegates receive the SWT event; plain delegates get the same call
	 * that run() makes.
	 */
	@Override
	public void runWithEvent(Event event) {
		if (delegate instanceof IActionDelegate2) {
			((IActionDelegate2) delegate).runWithEvent(this, event);
		} else {
			delegate.run(this);
		}
	}

	/**
	 * Registered only when the delegate implements IActionDelegate2, which is what the cast inside
	 * relies on.
	 */
	final class SelectionChangedListener implements ISelectionChangedListener {
		
		public void selectionChanged(SelectionChangedEvent event) {
			((IActionDelegate2) delegate).selectionChanged(CategoryAction.this, event.getSelection());
		}
	}
}
