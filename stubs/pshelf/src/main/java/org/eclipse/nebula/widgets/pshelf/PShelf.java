/*
 * Stands in for Nebula PShelf (org.eclipse.nebula.widgets.pshelf.PShelf), which no registry reached here
 * serves: an accordion holding only the members the suite calls. One item is open at a time; a click on an
 * item's header opens it and sends SWT.Selection with the item.
 */
package org.eclipse.nebula.widgets.pshelf;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;

public class PShelf extends Composite {

	private final List<PShelfItem> items = new ArrayList<PShelfItem>();
	private PShelfItem open;

	public PShelf(Composite parent, int style) {
		super(parent, style);
		setLayout(new ShelfLayout());
		addListener(SWT.Dispose, event -> {
			PShelfItem[] all = getItems();
			items.clear();
			open = null;
			for (PShelfItem item : all) {
				item.dispose();
			}
		});
	}

	public PShelfItem getSelection() {
		checkWidget();
		return open;
	}

	public PShelfItem[] getItems() {
		checkWidget();
		return items.toArray(new PShelfItem[items.size()]);
	}

	void createItem(PShelfItem item, int index) {
		items.add(index, item);
		if (open == null) {
			open = item;
		}
		layout(true);
	}

	void removeItem(PShelfItem item) {
		if (!items.remove(item)) {
			return;
		}
		if (item == open) {
			open = null;
			if (!items.isEmpty()) {
				openItem(items.get(0));
			}
		}
		layout(true);
	}

	void openItem(PShelfItem item) {
		if (item == open) {
			return;
		}
		PShelfItem old = open;
		open = item;
		if (old != null) {
			old.updateHeader();
		}
		item.updateHeader();
		layout(true);
		Event event = new Event();
		event.item = item;
		notifyListeners(SWT.Selection, event);
	}

	private class ShelfLayout extends Layout {

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			int width = 0;
			int height = 0;
			for (PShelfItem item : items) {
				Point size = item.getHeader().computeSize(wHint, SWT.DEFAULT, flushCache);
				width = Math.max(width, size.x);
				height += size.y;
				if (item == open) {
					size = item.getBody().computeSize(wHint, SWT.DEFAULT, flushCache);
					width = Math.max(width, size.x);
					height += size.y;
				}
			}
			return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle area = composite.getClientArea();
			int[] heights = new int[items.size()];
			int bodyHeight = area.height;
			for (int i = 0; i < heights.length; i++) {
				heights[i] = items.get(i).getHeader().computeSize(area.width, SWT.DEFAULT, flushCache).y;
				bodyHeight -= heights[i];
			}
			int y = area.y;
			for (int i = 0; i < heights.length; i++) {
				PShelfItem item = items.get(i);
				item.getHeader().setBounds(area.x, y, area.width, heights[i]);
				y += heights[i];
				if (item == open) {
					item.getBody().setBounds(area.x, y, area.width, Math.max(bodyHeight, 0));
					y += Math.max(bodyHeight, 0);
				}
				item.getBody().setVisible(item == open);
			}
		}
	}
}
