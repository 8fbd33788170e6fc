/*
 * Information popup that renders HTML in an SWT Browser. Each constructor calls create() after
 * super, which runs createContent and builds the browser before setInformation uses it. The
 * browser runs with JavaScript off and the system tooltip colours. It refuses to open new windows
 * and shows an empty context menu.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

class BrowserInformationControl extends AbstractInformationControl {
	private Browser browser;

	/*
	 * @see AbstractInformationControl#AbstractInformationControl(Shell, String)
	 */
	public BrowserInformationControl(Shell parent, String statusFieldText) {
		super(parent, statusFieldText);
		create();
	}

	/*
	 * @see AbstractInformationControl#AbstractInformationControl(Shell, boolean)
	 */
	public BrowserInformationControl(Shell parent) {
		// The true flag makes this variant resizable, and it has no status text.
		super(parent, true);
		create();
	}

	/*
	 * @see IInformationControl#hasContents()
	 */
	@Override
	public boolean hasContents() {
		// Always true, so the popup is shown even for empty content.
		return true;
	}

	/*
	 * @see AbstractInformationControl#createContent(Composite)
	 */
	@Override
	protected void createContent(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
		browser.setJavascriptEnabled(false);
		Display display = getShell().getDisplay();
		browser.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		browser.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		browser.addOpenWindowListener(new OpenWindowListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void open(WindowEvent event) {
				// Marking the event required while assigning no browser cancels the new window.
				event.required = true;
			}
		});
		// An empty menu replaces the browser's own context menu.
		browser.setMenu(new Menu(getShell(), SWT.NONE));
	}

	/*
	 * @see IInformationControl#setInformation(String)
	 */
	@Override
	public void setInformation(String content) {
		// The content is treated as HTML markup, not plain text.
		browser.setText(content);
	}
}
