package com.raldaro.toadext.editors.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * Builds the folding actions and registers them with the editor, but only when the viewer is a
 * ProjectionViewer. Otherwise every method of this group does nothing.
 */
public class FoldingActionGroup extends ActionGroup {

	/** The text viewer */
	private ProjectionViewer fViewer;
	/** The toggle annotation action */
	private TextOperationAction fToggle;
	/** The expand action */
	private TextOperationAction fExpand;
	/** The expand all action */
	private TextOperationAction fExpandAll;
	/** The collapse action */
	private TextOperationAction fCollapse;
	/** The collapse all action */
	private TextOperationAction fCollapseAll;
	/** The projection listener */
	private IProjectionListener fProjectionListener;

	public FoldingActionGroup(ITextEditor editor, ITextViewer viewer) {
		ResourceBundle bundle = ResourceBundle.getBundle(ISqlEditorActionConstants.BUNDLE_NAME);

		if (viewer instanceof ProjectionViewer) {
			fViewer = (ProjectionViewer) viewer;

			// Turning projection on or off refreshes the actions, so the toggle's checked state
			// follows the viewer.
			fProjectionListener = new IProjectionListener() {
				public void projectionEnabled() {
					update();
				}

				public void projectionDisabled() {
					update();
				}
			};
			fViewer.addProjectionListener(fProjectionListener);

			// The final true lets the action run on read-only editors as well.
			fToggle = new TextOperationAction(bundle, "Projection.Toggle.", editor, ProjectionViewer.TOGGLE, true); //$NON-NLS-1$
			// This is only the initial state. update() later sets it from whether a projection
			// annotation model exists.
			fToggle.setChecked(true);
			fToggle.setActionDefinitionId("org.eclipse.ui.edit.text.folding.toggle"); //$NON-NLS-1$
			// Each action is registered under an editor action id and bound to the standard
			// folding command id, so the usual key bindings reach it.
			editor.setAction("FoldingToggle", fToggle); //$NON-NLS-1$

			fExpandAll = new TextOperationAction(bundle, "Projection.ExpandAll.", editor, ProjectionViewer.EXPAND_ALL, true); //$NON-NLS-1$
			fExpandAll.setActionDefinitionId("org.eclipse.ui.edit.text.folding.expand_all"); //$NON-NLS-1$
			editor.setAction("FoldingExpandAll", fExpandAll); //$NON-NLS-1$

			fExpand = new TextOperationAction(bundle, "Projection.Expand.", editor, ProjectionViewer.EXPAND, true); //$NON-NLS-1$
			fExpand.setActionDefinitionId("org.eclipse.ui.edit.text.folding.expand"); //$NON-NLS-1$
			editor.setAction("FoldingExpand", fExpand); //$NON-NLS-1$

			fCollapseAll = new TextOperationAction(bundle, "Projection.CollapseAll.", editor, ProjectionViewer.COLLAPSE_ALL, true); //$NON-NLS-1$
			fCollapseAll.setActionDefinitionId("org.eclipse.ui.edit.text.folding.collapse_all"); //$NON-NLS-1$
			editor.setAction("FoldingCollapseAll", fCollapseAll); //$NON-NLS-1$

			fCollapse = new TextOperationAction(bundle, "Projection.Collapse.", editor, ProjectionViewer.COLLAPSE, true); //$NON-NLS-1$
			fCollapse.setActionDefinitionId("org.eclipse.ui.edit.text.folding.collapse"); //$NON-NLS-1$
			editor.setAction("FoldingCollapse", fCollapse); //$NON-NLS-1$
		}
	}

	/**
	 * Returns <code>true</code> if the foldng actions grou can be enabled.
	 *
	 * @return returns <code>true</code> if the group is enabled
	 */
	protected boolean isEnabled() {
		// A non-null fViewer means the constructor received a ProjectionViewer and dispose has not
		// run yet.
		if (fViewer != null)
			return true;
		else
			return false;
	}

	public void dispose() {
		if (isEnabled()) {
			// The listener is removed before the reference is cleared. Afterwards isEnabled is
			// false, so update and fillMenu become no-ops.
			fViewer.removeProjectionListener(fProjectionListener);
			fViewer = null;
		}

		super.dispose();
	}

	/**
	 * Updates the actions.
	 */
	protected void update() {
		if (isEnabled()) {
			fToggle.update();
			// Checked exactly when folding is currently active in the viewer.
			fToggle.setChecked(fViewer.getProjectionAnnotationModel() != null);

			fExpand.update();
			fExpandAll.update();

			fCollapse.update();
			fCollapseAll.update();
		}
	}

	/**
	 * Updates the actions and add them to the given menu.
	 *
	 * @param menu
	 *            the menu manager
	 */
	public void fillMenu(IMenuManager menu) {
		if (isEnabled()) {
			// Refreshed before adding, so the menu shows current enablement and check state.
			update();

			menu.add(fToggle);
			menu.add(fExpandAll);
			menu.add(fExpand);
			menu.add(fCollapse);
			menu.add(fCollapseAll);
		}
	}

	/**
	 * Updates the actions.
	 */
	public void updateActionBars() {
		update();
	}
}
