/*
 * Builds a popup menu for a dataset at the mouse pointer and shows it. The menu offers Copy and an
 * Export submenu with CSV to clipboard, CSV to file, HTML and XML. The constructor captures the
 * dataset, row indices and column order, and every export listener passes those same three values
 * to its converter. So the menu acts on the state fixed when it was built. show runs its own event
 * loop until the menu closes, then disposes it.
 */
package com.raldaro.toadext.ui.viewer;

import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.converter.DatasetConverterCSV;
import com.raldaro.toadext.ui.converter.DatasetConverterHTML;
import com.raldaro.toadext.ui.converter.DatasetConverterXML;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Dataset context menu
 */
public class DatasetContextMenu
{
    /** Dataset */
    private final IDataset ds;

    /** Row indices */
    private final int[] rowIndices;

    /** Column order */
    private final int[] columnOrder;


    /**
     * Constructor
     *
     * @param ds
     * @param rowIndices
     * @param columnOrder
     */
    public DatasetContextMenu(IDataset ds, int[] rowIndices, int[] columnOrder)
    {
        /* Initialize */
		this.ds = ds;
		// show reads this array's length, so it must not be null.
		this.rowIndices = rowIndices;
        this.columnOrder = columnOrder;
    }


    /**
     * Show context menu
     *
     * @param control of current focus
     */
    public void show(Control control)
    {
		/* Must have data */
		if (ds == null
		|| ds.getRowCount() == 0)
			return;

		/* Set focus */
		control.setFocus();

		/* Create menu */
		final Menu menu = new Menu(control);

		/* Copy item */
		MenuItem item = new MenuItem(menu, SWT.NONE);
		// The tab puts the Ctrl+C shortcut, formatted by KeyStroke for the platform, in the
		// shortcut column. This only labels the item; no accelerator is bound here.
		item.setText("Copy\t" + KeyStroke.getInstance(SWT.CTRL, 'C').format());
		item.setImage(IconFactory.getImage("copy"));
		item.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// Copy uses none of ds, rowIndices or columnOrder; it creates a new action each
				// time and runs it.
				new CopySelectionToClipboardAction().run();
			}
		});

		/* Separator */
		new MenuItem(menu, SWT.SEPARATOR);

		/* Export item */
		item = new MenuItem(menu, SWT.CASCADE);
		// An empty index array only changes the label to "Export all". The converters still
		// receive that empty array and decide what it means.
		item.setText(rowIndices.length > 0
				? "Export"
				: "Export all");
		item.setMenu(new Menu(menu));

		/* Export items */
		addExportMenuItems(item.getMenu());

		/* Present & wait for disposal */
		Display display = control.getDisplay();
		// The menu opens at the pointer's screen position, not relative to the control.
		final Point p = display.getCursorLocation();
		menu.setLocation(p.x, p.y);
		menu.setVisible(true);

		// Pumps the display's events so show does not return until the menu is hidden or disposed.
		// Item listeners fire inside this loop, before the disposal below.
		while (!menu.isDisposed() && menu.isVisible())
			if (!display.readAndDispatch())
				display.sleep();

		/* Clean up */
		if (!menu.isDisposed())
			menu.dispose();
    }


    /**
     * Add export menu items
     *
     * @param menu
     */
    private void addExportMenuItems(Menu menu)
    {
		/* CSV clipboard item */
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("CSV to Clipboard");
		item.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// Each export item builds a new converter per click and passes it the captured
				// dataset, indices and column order.
				new DatasetConverterCSV.ToClipboard().convert(ds, rowIndices, columnOrder);
			}
		});

		/* CSV file item */
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("CSV to File...");
		item.setImage(IconFactory.getImage("csv"));
		item.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				new DatasetConverterCSV.ToFile().convert(ds, rowIndices, columnOrder);
			}
		});

		/* HTML item */
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("HTML");
		item.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				new DatasetConverterHTML().convert(ds, rowIndices, columnOrder);
			}
		});

		/* XML item */
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("XML");
		item.setImage(IconFactory.getImage("xml"));
		item.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				new DatasetConverterXML().convert(ds, rowIndices, columnOrder);
			}
		});
    }
}
