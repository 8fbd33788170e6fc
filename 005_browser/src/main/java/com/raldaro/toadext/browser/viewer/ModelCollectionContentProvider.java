/*
 * Content provider that feeds a TableViewer from an IModelCollection and keeps the rows in step
 * with the collection's events. inputChanged moves a single listener from the old collection to
 * the new one, and each event updates the table while keeping a selection in place.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.ui.util.ModelCollectionAdapterUI;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

class ModelCollectionContentProvider extends SimpleTableContentProvider
{
    private final IModelCollectionListener<IModel> modelChangedListener;
    private IModelCollection<IModel> elements;

    public ModelCollectionContentProvider(final TableViewer viewer)
    {
        modelChangedListener = new ModelCollectionAdapterUI<IModel>(viewer.getControl())
        {
            public void modelChanged(IModel model, ModelProperty property)
            {
                viewer.refresh(model, true);
            }

            // Keeps the selection at the same row position after the removal, clamped to the new
            // last row; e.g. the last of 5 rows removed at index 4 selects index 3. A missing
            // selection (-1) is treated as row 0.
            public void modelRemoved(IModelCollection<IModel> modelCollection, IModel model)
            {
                Table table = viewer.getTable();
                int index = Math.max(0, table.getSelectionIndex());
                viewer.refresh();
                if (table.getItemCount() > 0)
                {
                    Object element = viewer.getElementAt(Math.min(index, table.getItemCount() - 1));
                    viewer.setSelection(new StructuredSelection(element));
                }
            }

            @Override
            public void modelAdded(IModelCollection<IModel> collection, IModel model)
            {
                // A new model is appended and selected at once; where it lands is left to the
                // viewer's sorter.
                viewer.add(model);
                viewer.setSelection(new StructuredSelection(model));
            }

            public void collectionResolved(IModelCollection<IModel> collection)
            {
                Table table = viewer.getTable();
                int index = table.getSelectionIndex();
                viewer.refresh(true);
                if (table.getItemCount() > 0)
                {
                    table.setSelection(Math.min(index, table.getItemCount() - 1));
                    // Setting the selection on the SWT table sends no event, so a Selection event
                    // is raised by hand for the table's listeners, including the viewer's own.
                    table.notifyListeners(SWT.Selection, new Event());
                }
            }
        };
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        if(oldInput != null)
        {
            ((IModelCollection) oldInput).removeListener(modelChangedListener);
        }
        if(newInput == null)
        {
            // A null input becomes an empty collection, so getElements never has to check for
            // null.
            this.elements = ModelCollection.empty();
        }
        else
        {
            elements = (IModelCollection) newInput;
            elements.addListener(modelChangedListener);
        }
    }

    public Object[] getElements(Object element)
    {
        return elements.toArray();
    }
}
