/*
 * Warning dialog shown when the JDBC driver is missing. It lets the user type or browse for a
 * driver file and links to a download page. On OK it stores the path in the driver plug-in's
 * preference store, saves the store and restarts the workbench. The path is held in the driverPath
 * field, which both the text box's modify listener and the browse button keep up to date;
 * okPressed reads only that field.
 */
package com.raldaro.toadext.connections.dialogs;

import com.raldaro.toadext.oracle.ToadextOraclePlugin;
import com.raldaro.toadext.oracle.prefs.ToadextOraclePreferencePage;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class NoDriverDialog extends TitleAreaDialog {
	private static final Logger logger = Logger.getLogger(ToadextOraclePlugin.class);
	/**
	 * Holds what OK will store; it is overwritten with the stored preference as soon as the text
	 * box is filled.
	 */
	private String driverPath = "";
	private static final String URL_ORACLE = "http://www.oracle.com/technetwork/database/enterprise-edition/jdbc-112010-090769.html";

	public NoDriverDialog(Shell parentShell) {
		super(parentShell);
		setHelpAvailable(false);
	}
		
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		Shell parent = getParentShell();
		Rectangle parentBounds = parent.getBounds();
		// Centers a fixed 450x250 shell over the parent. For example, with parent bounds x=100,
		// y=50, width 1050, height 650, the dialog is placed at (400, 250).
		int x = (parentBounds.width - 450) / 2 + parentBounds.x;
		int y = (parentBounds.height - 250) / 2 + parentBounds.y;
		shell.setText("Warning");
		shell.setSize(450, 250);
		shell.setLocation(new Point(x, y));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Oracle JDBC driver has not been found.");
		
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		Composite messageComposite = createComposite(dialogArea, 1);
		Label label1 = new Label(messageComposite, SWT.LEFT);
		label1.setText("Please specify path to your existing ojdbc driver.");
		
		Composite comp = createComposite(dialogArea, 3);
		final Text txDriverPath = new Text(comp, SWT.BORDER | SWT.SINGLE);
		txDriverPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener is registered before the preference value is set, so the setText below also
		// fires it and seeds driverPath with the stored path.
		txDriverPath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				driverPath = txDriverPath.getText();
			}
		});
		txDriverPath.setText(ToadextOraclePlugin.getDefault().getPreferenceStore().getString("driverPath"));
		final FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		
		final Button browseButton = new Button(comp, SWT.RIGHT);
		final Label label4 = new Label(comp, SWT.NONE);
		label4.setText("       ");
		browseButton.setText("&Browse...  ");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// A chosen file is kept only if the preference page's validation accepts it.
				// Otherwise both the field and the text box are cleared, and OK would then store
				// an empty path.
				driverPath = fileDialog.open();
				if (ToadextOraclePreferencePage.doValidate(driverPath)) {
					txDriverPath.setText(driverPath);
				} else {
					driverPath = "";
					txDriverPath.setText("");
				}
			}
		});
			
		Composite linkComposite = createComposite(dialogArea, 4);
		Label label2 = new Label(linkComposite, SWT.TOP);
		label2.setText("You can download ojdbc driver from");
		Hyperlink link = new Hyperlink(linkComposite, SWT.FLAT);
		link.setCursor(new Cursor(parent.getDisplay(), SWT.CURSOR_HAND));
		link.setUnderlined(true);
		link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		link.setText("oracle.com");
		link.addHyperlinkListener(new HyperlinkAdapter(){
			@Override
			public void linkActivated(HyperlinkEvent event) {
				openURL(URL_ORACLE);
			}		
		});
		Label label3 = new Label(linkComposite, SWT.NONE);
		label3.setText("site.");
		
		Composite infoComposite = createComposite(dialogArea, 1);
		Label restartLabel = new Label(infoComposite, SWT.NONE);
		restartLabel.setText("Eclipse will be restarted.");
		
		return dialogArea;
	}
	
	/**
	 * Each section is a grid with the given column count and a 10-pixel left margin, filling the
	 * width and grabbing spare space.
	 */
	private Composite createComposite(Composite parent, int numColumns) {
	    Composite composite = new Composite(parent, SWT.TOP);
	    GridLayout layout = new GridLayout(numColumns, false);
	    layout.marginLeft = 10;
	    composite.setLayout(layout);
	    
	    GridData gd = new GridData(SWT.FILL, SWT.TOP, true, true);
	    composite.setLayoutData(gd);

	    return composite;
	  }
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button ok = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				setReturnCode(OK);
				close();
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}
	
	@Override
	protected void okPressed() {
		// The value is set before super.okPressed closes the dialog, and the store is then written
		// to disk; the cast requires the plug-in's store to be a ScopedPreferenceStore.
		ToadextOraclePlugin.getDefault().getPreferenceStore().setValue("driverPath", driverPath);
		super.okPressed();
		try {
			((ScopedPreferenceStore)ToadextOraclePlugin.getDefault().getPreferenceStore()).save();
		} catch (IOException e) {
			// A save failure is only logged, and the restart below still runs.
			logger.error("There is a problem saving the store",e);
		}
		 
		// restart the IDE
	    PlatformUI.getWorkbench().restart();
	}
	
	private void openURL(final String urlText) {
		SafeRunnable.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                // Any failure here, such as a malformed address or a browser that cannot be
                // created, is caught and reported by SafeRunnable instead of reaching the link
                // listener.
                URL url = new URL(urlText);
                IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
                IWebBrowser browser = browserSupport.createBrowser("myBrowser");
                browser.openURL(url);
            }
        });
	}
	

}
