/*
 * Shows the categorized viewer's items as tabs of a CTabFolder that fills its grid cell. Each tab
 * gets a composite with a one-column grid layout as its control, and getItemComposite hands that
 * composite back so content can be built inside the tab.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.IViewPart;

public class TabbedSchemaViewer extends AbstractCategorizedViewer {

    public TabbedSchemaViewer(Composite parent, IViewPart viewPart) {
        super(parent, viewPart);
    }

    @Override
    protected ItemContainer<Composite> createItemContainer(Composite parent) {
        TabbedItemContainer tabFolder = new TabbedItemContainer(parent, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 0, 1));
        tabFolder.setFocus();
        return tabFolder;
    }

    private class TabbedItemContainer extends CTabFolder implements ItemContainer<Composite> {

        /**
         * While false, each createItem call selects the first tab.
         */
        boolean initSelection = false;

        public TabbedItemContainer(Composite parent, int style) {
            super(parent, style);
        }

        public Item createItem(int index) {
            // The tab is inserted at the given index, so tabs already at or after it move one
            // place right.
            CTabItem tabItem = new CTabItem(this, SWT.NONE, index);
            Composite composite = new Composite(this, SWT.NONE);
            composite.setLayout(LayoutFactory.createGridLayout(1, 1, 1, 0, 0));
            tabItem.setControl(composite);
            if (!initSelection)
                setSelection(0);
            return tabItem;
        }

        /**
         * Returns null for anything other than a CTabItem whose control is a composite.
         */
        public Composite getItemComposite(Item item) {
            if (item instanceof CTabItem && ((CTabItem) item).getControl() instanceof Composite)
                return (Composite) ((CTabItem) item).getControl();
            else
                return null;
        }

        // Falls back to the first tab when nothing is selected yet
        @Override
        public CTabItem getSelection() {
            CTabItem tabItem = super.getSelection();
            if (tabItem == null && getItemCount() > 0)
                tabItem = getItem(0);
            return tabItem;
        }
    }
}
