/*
 * Supplies the item container for the categorized viewer as a Nebula PShelf, in which each
 * category is a shelf item whose body holds that category's tree. createItemContainer is called
 * from the superclass constructor, so it runs before this subclass's own constructor body. The
 * shelf is wrapped in nested composites that frame it with a thin border.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.nebula.widgets.pshelf.PShelf;
import org.eclipse.nebula.widgets.pshelf.PShelfItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.IViewPart;

public class CategorizedSchemaViewer extends AbstractCategorizedViewer {

	public CategorizedSchemaViewer(Composite parent, IViewPart viewPart) {
		super(parent, viewPart);
	}

	@Override
	protected ItemContainer<Composite> createItemContainer(Composite parent) {
		// Nested composites with 1-pixel margins and shadow background colors draw the frame. The
		// outer composite fills the space below the filter bar in the parent's grid.
		Composite pActiveTab = new Composite(parent, SWT.FLAT);
		pActiveTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 1;
		fillLayout.marginHeight = 1;
		pActiveTab.setLayout(fillLayout);
		
		Composite bgColorComp = new Composite(pActiveTab, SWT.FLAT);
		bgColorComp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0, 1, 1));
		bgColorComp.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
		
		Composite treeContainer = new Composite(bgColorComp, SWT.FLAT);
		treeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeContainer.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 1, 1, 0, 0));
		treeContainer.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		
		PShelfItemContainer itemContainer = new PShelfItemContainer(treeContainer, 0);
		itemContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return itemContainer;
	}

	private class PShelfItemContainer extends PShelf implements ItemContainer<Composite> {

		public PShelfItemContainer(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public Item createItem(int index) {
			// Each item's body gets a single-column grid with no margins, so the CategoryViewer
			// tree built in it can fill it.
			PShelfItem item = new PShelfItem(this, SWT.FLAT, index);
			item.getBody().setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
			return item;
		}

		public Composite getItemComposite(Item item) {
			// Returns null for any item that is not a PShelfItem.
			return (item instanceof PShelfItem) ? ((PShelfItem) item).getBody() : null;
		}
		
	}

}
