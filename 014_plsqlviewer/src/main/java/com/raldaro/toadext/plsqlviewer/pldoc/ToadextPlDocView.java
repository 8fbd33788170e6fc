/*
 * Eclipse view that shows PLDoc for the current workbench selection in an embedded browser. It
 * listens for post-selection events from init until dispose, and selectionChanged fills the
 * browser that createPartControl made. The resolver comes from the selected part's adapter if it
 * has one, otherwise from a named model first in a structured selection.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

import com.raldaro.toadext.models.INamedModel;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ToadextPlDocView extends ViewPart implements ISelectionListener
{
	private Browser browser;

	public ToadextPlDocView()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite)
	 */
	@Override
	public void init(IViewSite site) throws PartInitException
	{
		super.init(site);

		// Post-selection events arrive after the selection settles, so fast keyboard navigation
		// does not re-render at each step.
		site.getPage().addPostSelectionListener(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose()
	{
		getSite().getPage().removePostSelectionListener(this);

		super.dispose();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent)
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.raldaro.toadext.doc.pl/doc"); //$NON-NLS-1$
		
		this.browser = new Browser(parent, SWT.NONE);
		// plDocToHtml of an empty string gives only the themed header and an empty body, used as
		// the blank page.
		this.browser.setText(PlDocFormatter.plDocToHtml("")); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus()
	{
		this.browser.setFocus();
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// A part that adapts to IPlDocResolver takes precedence over whatever it has selected.
		IPlDocResolver resolver = part.getAdapter(IPlDocResolver.class);
		if (resolver == null)
		{
			if (selection.isEmpty())
			{
				this.browser.setText(PlDocFormatter.plDocToHtml("")); //$NON-NLS-1$
			}
			else if(selection instanceof IStructuredSelection)
			{
				Object o = ((IStructuredSelection)selection).getFirstElement();
				if( o instanceof INamedModel)
					resolver = new ModelPlDocResolver((INamedModel)o);
			}
		}
		// A non-empty selection without a named model leaves the browser showing its previous
		// page.
		if( resolver != null)
		{
			final String html = resolver.getPlDoc();
			// A null result shows the blank page rather than the previous documentation.
			this.browser.setText(html == null ? PlDocFormatter.plDocToHtml("") : html); //$NON-NLS-1$
		}
	}
}
