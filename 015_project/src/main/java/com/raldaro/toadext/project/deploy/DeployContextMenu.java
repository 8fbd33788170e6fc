/*
 * Dynamic menu contribution that lists connections from IConnectionService as check items and
 * starts a DeployJob for the current workbench selection on the chosen one.
 */
package com.raldaro.toadext.project.deploy;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.IconFactory;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

public class DeployContextMenu extends ContributionItem {

	public void fill(Menu menu, int index) {
		final IConnectionService service = PlatformUI.getWorkbench().getService(IConnectionService.class);
		final List<IMConnection> cnList = service.getConnections();
		// At most five connections are listed. Every item is inserted at the same index, so each
		// new one pushes the earlier ones down: connections A, B, C appear as C, B, A.
		for (int i = 0; i < service.getConnections().size() && i < 5; i++) {
			final MenuItem item = new MenuItem(menu, SWT.CHECK, index);
			item.setText(cnList.get(i).getDisplayName());
			// The connection is stored with its display name as key. The selection listener looks
			// it up by the item's text, which is that same name.
			item.setData(cnList.get(i).getDisplayName(), cnList.get(i));
			item.setImage(IconFactory.get(cnList.get(i)));
			item.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					final IStructuredSelection sel = (IStructuredSelection) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getSelection();
					final MenuItem item = (MenuItem) e.getSource();
					final MConnection cn = (MConnection) item.getData(item.getText());
					// The two-argument constructor shows a result dialog when the job ends with
					// errors.
					DeployJob job = new DeployJob(cn, sel);
					job.schedule();
				}
			});
		}
	}

}
