/*
 * A resizable dialog that lists the display names of all connections from IConnectionService in a
 * single sorted table. While building the rows, the content provider stores each connection on the
 * viewer as data keyed by its display name. On OK, the selected name is looked up again to find
 * the connection, which getCn returns; it stays null if the dialog is cancelled or nothing is
 * selected.
 */
package com.raldaro.toadext.project.dialogs;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.services.IConnectionService;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public class CnSelectionDialog extends Dialog {
	// ---------------------------------------------------------------------------------------
	// Instance Fields
	// ---------------------------------------------------------------------------------------
	private MConnection cn;
	private TableViewer viewer;

	// ---------------------------------------------------------------------------------------
	// Constructor(s)
	// ---------------------------------------------------------------------------------------
	public CnSelectionDialog(final Shell parent) {
		super(parent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);

		((GridLayout) container.getLayout()).numColumns = 1;
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// A bare table without columns or header; each row is just the display name string.
		Table table = new Table(container, SWT.BORDER);
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TableViewer(table);
		viewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void dispose() {
				// Nothing to do here
			}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Nothing to do here
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// The input is ignored; the service is asked for connections each time the viewer
				// requests elements.
				List<IMConnection> connections = PlatformUI.getWorkbench().getService(IConnectionService.class).getConnections();
				String[] cns = new String[connections.size()];
				for (int i = 0; i < connections.size(); i++) {
					// connections are looked up by display name when OK is pressed
					CnSelectionDialog.this.viewer.setData(connections.get(i).getDisplayName(), connections.get(i));
					cns[i] = connections.get(i).getDisplayName();
				}
				return cns;
			}
		});
		// The default ViewerSorter orders rows by their label text, so the names appear
		// alphabetically.
		viewer.setSorter(new ViewerSorter());
		// Any non-null input makes the viewer call getElements; the empty string itself is never
		// read.
		viewer.setInput("");
		// Preselects the first row after sorting; on an empty table nothing is selected and OK
		// leaves cn null.
		table.select(0);
		return container;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets
	 * .Shell)
	 */
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select Connection");
		// Starts at 250 by 300 pixels and cannot shrink below 200 by 150.
		newShell.setMinimumSize(200, 150);
		newShell.setSize(250, 300);
	}

	@Override
	protected void okPressed() {
		Object selElem = ((StructuredSelection)viewer.getSelection()).getFirstElement();
		if (selElem != null) {
			// The selected element is the display name string, so toString gives the key stored in
			// getElements; duplicate names resolve to the last connection stored.
			cn = (MConnection) viewer.getData(selElem.toString());
		}
		super.okPressed();
	}

	// ---------------------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------------------

	public MConnection getCn() {
		return cn;
	}

}
