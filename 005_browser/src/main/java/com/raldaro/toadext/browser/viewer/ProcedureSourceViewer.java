/*
 * Shows the PL/SQL source of a compilable database object in a read-only viewer with its compile
 * errors marked, or a "No source available." label when the object has no source. setInput stores
 * the object, fills the viewer, chooses which stacked control is on top and rebuilds the toolbar.
 * The toolbar's Edit action reads the stored object when it runs. setSelection moves the viewer's
 * selection to a parsed unit's name, found either through a tree node or by looking up a method's
 * name.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.filter.NameFilter;
import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.actions.ExportStoredProcedureAction;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.PlDocResolverDetector;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ProcedureSourceViewer extends AbstractDetailViewer
{
    private final PlSqlSourceViewer viewer;
    private final PlDocResolverDetector plDocDetector;

    private ICompilableDBO proc;
    private final StackLayout layout;
    /**
     * Keeps both stack children so setInput can switch the layout's top control between them.
     */
    private final Control[] topControls = new Control[2];

    public ProcedureSourceViewer(Composite parent)
    {
        super(parent);

        Composite folder = getContentArea();

        Composite comp = new Composite(folder, SWT.NONE);
        comp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        viewer = new PlSqlSourceViewer(comp, true, true, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL, null);
        viewer.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        viewer.installCurrentLineBackgroundPainter();

        plDocDetector = new PlDocResolverDetector(viewer);

        Label label = new Label(folder, SWT.CENTER);
        label.setText("No source available.");

        // index 0: source editor, index 1: "no source" label
        layout = new StackLayout();
        folder.setLayout(layout);
        layout.topControl = comp;
        topControls[0] = comp;
        topControls[1] = label;

    }

    @Override
    public String getTitle()
    {
        return "Source";
    }

    public void setInput(Object object)
    {
        // proc is cleared before clearToolbar runs, so the rebuilt Edit action gets an empty
        // tooltip and reports itself disabled.
        if (object == null || !(object instanceof ICompilableDBO))
        {
            proc = null;
            viewer.setText("");
            topControls[0].setVisible(false);
            clearToolbar();
        }
        else
        {
            proc = (ICompilableDBO) object;

            if (proc.getSource() == null)
            {
                viewer.setText("");
                topControls[0].setVisible(false);
                // The label gets a 10-pixel margin; the source branch resets it to 0 so the editor
                // fills the whole area.
                layout.marginHeight = 10;
                layout.topControl = topControls[1];
            }
            else
            {
                SqlScript script = proc.makeScript();
                viewer.setConnection(proc.getConnection());
                viewer.setText(script.getSource());
                viewer.showCompileErrors(proc, 0, null);
                topControls[0].setVisible(true);
                layout.marginHeight = 0;
                layout.topControl = topControls[0];
            }

            topControls[1].getParent().layout();

            // Rebuilds the Export and Edit actions so they use the new proc; createActions adds
            // nothing here.
            clearToolbar();
            createActions();
        }
        getControl().getShell().layout(true, true);
    }

    public ICompilableDBO getInput()
    {
        return proc;
    }

    public void setSelection(ISelection selection, boolean reveal)
    {
        // Assumes a StructuredSelection, so any other ISelection type throws ClassCastException.
        // An empty selection has a null first element and matches neither branch.
        StructuredSelection selectionList = (StructuredSelection) selection;
        Object first = selectionList.getFirstElement();
        if (first instanceof TreeNode)
        {
            TreeNode treeNode = (TreeNode) first;
            Object model = treeNode.getValue();
            if (model instanceof IPlSqlUnit)
            {
                IPlSqlUnit unit = (IPlSqlUnit) model;
                // The name offset is relative to the unit, e.g. unit offset 120, name offset 10
                // and name "FOO" select 130 to 133 with length 3. A unit without a name gets a
                // zero-length caret at its start.
                int offset = unit.getOffset();
                int length = 0;
                if (unit instanceof INamedUnit)
                {
                    INamedUnit namedUnit = (INamedUnit) unit;
                    offset += namedUnit.getNameOffset();
                    length = namedUnit.getName().length();
                }
                viewer.revealRange(offset, length);
                viewer.setSelectedRange(offset, length);
            }
        }
        else if (first instanceof IMethod)
        {
            IMethod method = (IMethod) first;

            String name = method.getName();
            // Finds a parsed unit by the method's name and casts the result to INamedUnit. A null
            // result means no match, and nothing moves. Unlike the tree-node path, this path also
            // moves focus to the text widget.
            INamedUnit unit = (INamedUnit) viewer.getParser().findUnit(new NameFilter(name));
            if (unit != null)
            {
                IRegion region = new Region(unit.getNameOffset() + unit.getOffset(), unit.getName().length());
                viewer.revealRange(region.getOffset(), region.getLength());
                viewer.setSelectedRange(region.getOffset(), region.getLength());
                viewer.getTextWidget().setFocus();
            }
        }
    }

    public IClipboardSelection getClipboardSelection()
    {
        return new ViewerSelection(viewer);
    }

    /**
     * super.clearToolbar empties the toolbar, then the two actions are added again, so every
     * setInput creates them afresh with the current proc.
     */
    protected void clearToolbar()
    {
        super.clearToolbar();
        addAction(new ExportStoredProcedureAction(viewer));
        addAction(new ToadextAction("edit", "Edit", proc == null ? "" : "Edit " + proc.getType().getDisplayName())
        {
            protected void execute() throws Exception
            {
                PlSqlEditorInput editorInput = new PlSqlEditorInput(ProcedureSourceViewer.this.getInput());
                ToadextEditorsPlugin.openPlSqlEditor(editorInput, true);
            }

            public boolean isEnabled()
            {
                // proc is read when isEnabled is called, not when the action is built. Edit is
                // offered only for an unwrapped object and only when the direct-edit preference is
                // on.
                return super.isEnabled() && proc != null && !proc.isWrapped() && ToadextPreferences.instance.isAllowDirectEdit();
            }
        });
    }

    protected void createActions()
    {
    }

    protected void updateToolBar()
    {
    }

    protected Viewer getViewer()
    {
        return viewer;
    }

    /**
     * The PlDoc resolver comes from the detector bound to the source viewer; other adapter types
     * go to the superclass.
     */
    public Object getAdapter(Class adapter)
    {
        if (adapter == IPlDocResolver.class)
        {
            return plDocDetector.getResolver();
        }

        return super.getAdapter(adapter);
    }

    /**
     * Listeners are attached to the inner source viewer, so they follow selection changes in the
     * source text.
     */
    public void addPostSelectionChangedListener(ISelectionChangedListener listener)
    {
        viewer.addPostSelectionChangedListener(listener);
    }

    public void removePostSelectionChangedListener(ISelectionChangedListener listener)
    {
        viewer.removePostSelectionChangedListener(listener);
    }
}
