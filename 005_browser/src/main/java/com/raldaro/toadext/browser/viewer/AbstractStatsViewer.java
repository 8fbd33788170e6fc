/*
 * Base for a "Stats" tab that shows a model as a property table. setInput casts the object to the
 * model type and passes the dataset built by the subclass's createDataset to a PropertiesViewer
 * that fills the content area. Null input clears both the model and the table.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.viewer.PropertiesViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractStatsViewer<M extends IStoredDBO> extends AbstractDetailViewer
{
    private final PropertiesViewer viewer;

    private M model;

    public AbstractStatsViewer(Composite parent)
    {
        super(parent);
        Composite content = getContentArea();
        content.setLayout(new FillLayout());
        this.viewer = new PropertiesViewer(content, SWT.FULL_SELECTION);
    }

    @Override
    public String getTitle()
    {
        return "Stats";
    }

    @SuppressWarnings("unchecked")
    public void setInput(Object input)
    {
        // createDataset is never called for null, so subclasses always receive a model.
        if (input == null)
        {
            model = null;
            viewer.setInput(null);
        }
        else
        {
            model = (M) input;
            viewer.setInput(createDataset(model));
        }
    }

    protected abstract IDataset createDataset(M model);

    public M getInput()
    {
        return model;
    }

    @Override
    public IClipboardSelection getClipboardSelection()
    {
        // This tab offers no clipboard content.
        return null;
    }

}
