/*
 * Object viewer for compilable PL/SQL objects, whose outline comes from parsing the source held by
 * the subclass's source viewer. setInput unwraps synonyms and methods to their owning object,
 * checks that object against the subclass's required model class, and then selects the method when
 * one was given. Outline nodes inside a PL/SQL unit switch the folder to the first tab before the
 * selection is passed to the viewer in view.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.models.ISynonym;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.outline.PlSqlOutlineNodesCollector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

abstract class AbstractStoredProcedureViewer extends AbstractObjectViewer
{
    public AbstractStoredProcedureViewer(Composite parent)
    {
        super(parent);
    }

    @Override
    public void setInput(Object input)
    {
        // A method input loads its parent as the object and is selected afterwards.
        Object dbo;
        if (input instanceof ISynonym)
        {
            dbo = ((ISynonym) input).getDBO();
        }
        else if (input instanceof IMethod)
        {
            dbo = ((IMethod) input).getParent();
        }
        else
        {
            dbo = input;
        }
        // Input must be non-null, and the unwrapped object must be of the required class or an
        // IllegalArgumentException is thrown.
        if (!getRequiredModelClass().isAssignableFrom(dbo.getClass()))
        {
            throw new IllegalArgumentException("input must be instance of " + getRequiredModelClass().getName());
        }
        super.setInput(dbo);

        if (input instanceof IMethod)
        {
        	IMethod model = (IMethod) input;
            // The selection is set after super.setInput, so the tab already shows the owning
            // object.
            setSelection(new StructuredSelection(model));
        }
    }

    protected abstract Class<? extends ICompilableDBO> getRequiredModelClass();

    protected abstract PlSqlSourceViewer getSourceViewer();

    public void setSelection(final ISelection selection, final boolean reveal)
    {
        if (selection instanceof TreeSelection && !selection.isEmpty())
        {
            Object obj = ((TreeSelection) selection).getFirstElement();
            if (obj instanceof TreeNode)
            {
                CTabFolder folder = getTabFolder();
                TreeNode parent = ((TreeNode) obj).getParent();
                // A node whose parent holds an IPlSqlUnit switches the folder to tab 0 unless it
                // is already selected; the event is sent by hand because setSelection on the
                // folder fires none.
                if (parent != null && parent.getValue() instanceof IPlSqlUnit && folder.getSelectionIndex() != 0)
                {
                    Event event = new Event();
                    event.item = folder.getItem(0);
                    folder.setSelection(0);
                    folder.notifyListeners(SWT.Selection, event);
                }
            }
        }
        getCurrentView().setSelection(selection);
    }

    @Override
    public TreeNode[] getOutlineNodes()
    {
        // The outline is rebuilt from the source viewer's parser on each call, replacing the base
        // class's single-node outline.
        IPlSqlParser parser = getSourceViewer().getParser();
        return new PlSqlOutlineNodesCollector(parser).getOutlineNodes();
    }
}
