/*
 * Detail viewer for a trigger, with a PL/SQL source tab and a "uses" tab. The source tab adds a
 * toolbar action that opens the trigger's parent object, but only when that parent is queryable.
 * getRequiredModelClass limits input to triggers, and getSourceViewer exposes the source tab's
 * PL/SQL viewer to the base class.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class TriggerViewer extends AbstractStoredProcedureViewer {

	private final ProcedureSourceViewer sourceViewer;

	public TriggerViewer(Composite parent) {
		super(parent);

		StackTabFolder tabFolder = getTabFolder();
		sourceViewer = new ProcedureSourceViewer(tabFolder) {

			@Override
			protected void createActions() {
				// The trigger's parent is the object it is defined on; the action is added only
				// when that parent is queryable.
				final AbstractDBO dbo = (AbstractDBO) getInput().getParent();
				if (dbo instanceof IQueryable) {
					String displayName = "Show " + dbo.getType().getDisplayName() + " " + dbo.getName();
					String image = IconFactory.getImageName(dbo);
					addSeparator();
					// The action's image id is the icon name up to the first dot, e.g. "table.gif"
					// gives "table"; its label and tooltip both read "Show <type display name>
					// <name>".
					addAction(new ToadextAction(image.split("\\.")[0], displayName, displayName) {

						protected void execute() throws Exception {
							DetailBrowser.show(dbo, true);
						}
					});
				}
			}
		};
		addDetailView(sourceViewer);
		addDetailView(new UsesViewer(tabFolder));
	}

	@Override
	protected Class<? extends ICompilableDBO> getRequiredModelClass() {
		return IMTrigger.class;
	}

	@Override
	protected com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer getSourceViewer() {
		// The cast expects the source tab's inner viewer to be a PlSqlSourceViewer.
		return (PlSqlSourceViewer) sourceViewer.getViewer();
	}
}
