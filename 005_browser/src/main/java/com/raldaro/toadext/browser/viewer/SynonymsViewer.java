/*
 * Tab that lists the synonyms of a grantable object in a sortable, multi-select two-column table
 * of name and owner. It offers drop and create actions. setInput reloads the table from the
 * object's synonym collection, packs the columns and selects the first row. It then refreshes the
 * toolbar and reports the selection to this viewer's listeners. Table selection changes are
 * re-fired with this viewer as the source, and the toolbar is refreshed each time. The drop action
 * needs at least one row, while create needs only a current object.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.actions.CreateSynonymAction;
import com.raldaro.toadext.browser.actions.DropSynonymAction;
import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Viewer to display synonyms of an object.
 */
public class SynonymsViewer extends AbstractDetailViewer
{
    private final ToadextAction actionDrop = new DropSynonymAction();
    private final ToadextAction actionCreate = new CreateSynonymAction();
    private final TableViewer viewer;
    private AbstractGrantableDBO model;
	
	public SynonymsViewer(final Composite parent)
	{
		super(parent);
        
        Composite composite = getContentArea();
        composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		// MULTI lets several synonyms be selected at once.
		viewer = new TableViewer (composite, SWT.FLAT | SWT.MULTI);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.getTable().setHeaderVisible(true);
		new TableColumn(viewer.getTable(), SWT.LEFT).setText("Synonym name");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Owner");
        // The collection content provider supplies the rows from the model collection passed to
        // setInput.
        viewer.setContentProvider(new ModelCollectionContentProvider(viewer));
        viewer.setLabelProvider(new SimpleTableLabelProvider()
        {
        	@Override
        	public String getColumnText(Object element, int columnIndex)
        	{
        		final MSynonym synonym = (MSynonym)element;
        		switch(columnIndex)
        		{
        			// Column 0 shows the synonym name and column 1 its owner; any other index
        			// gives an empty string.
        			case 0 : return synonym.getName();
        			case 1 : return synonym.getOwnerName();
        			default: return "";
        		}
        	}
        	
        	@Override
        	public Image getColumnImage(Object element, int columnIndex)
        	{
        		// Only the name column shows the object's icon.
        		return columnIndex == 0 ? IconFactory.get(element) : null;
        	}
        });
        viewer.setSorter(new ViewerSorter());
		viewer.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Re-fires the event with this viewer as the source, so outside listeners see the
				// tab, not the inner table.
				fireSelectionChanged(new SelectionChangedEvent(SynonymsViewer.this, event.getSelection()));
				updateToolBar();
			}});
        
        createActions();
	}
	
	@Override
	public String getTitle()
	{
		return "Synonyms";
	}

	private void createActions()
	{
		addAction(actionDrop);
		addAction(actionCreate);
	}
	
	@Override
	public void setInput(final Object input)
	{
		// Empties the table before any new input is loaded.
		viewer.getTable().clearAll();
		viewer.setInput(null);
		if(input != null)
		{
			// A non-null input must be an AbstractGrantableDBO, or the cast fails.
			model = (AbstractGrantableDBO)input;
			viewer.setInput(model.getSynonyms());
			// Columns are sized to their content after each load.
			ViewerUtil.packAllColumns(viewer.getTable(), -1);
			// Selects the first row when there is one, so the selection event fired below reports
			// a synonym.
			if(viewer.getTable().getItemCount() > 0)  viewer.getTable().setSelection(0);
		}
		updateToolBar();
		// Fires even for null input, so listeners learn that the selection changed.
		fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
	}
	
	@Override
	public boolean setFocus()
	{
		return viewer.getTable().setFocus();
	}
	
	@Override
	protected void updateToolBar()
    {
		// Drop needs a current object and at least one listed synonym; create needs only a current
		// object.
		actionDrop.setEnabled(model != null && viewer.getTable().getItemCount() > 0);
		actionCreate.setEnabled(model != null);
	}

	@Override
	public Object getInput()
	{
		return model;
	}
	
	@Override
	protected Viewer getViewer()
	{
		return viewer;
	}

	@Override
	public IClipboardSelection getClipboardSelection()
	{
		return new ViewerSelection(viewer);
	}
}
