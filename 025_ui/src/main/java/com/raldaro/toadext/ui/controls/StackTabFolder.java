/*
 * A CTabFolder that stacks its tab controls with a StackLayout. Selecting a tab, or adding the
 * first tab, makes that tab's control the top one and lays out again. The layout cannot be
 * replaced. Tabs created from a viewer keep it in item data so that getViewer can return the
 * viewer of the selected tab.
 */
package com.raldaro.toadext.ui.controls;

import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;

public class StackTabFolder extends CTabFolder {
	private final StackLayout layout = new StackLayout();

	public StackTabFolder(final Composite parent, final int style) {
		super(parent, style);
		// Goes through super because this class's own setLayout always throws.
		super.setLayout(layout);
		setBorderVisible(true);
		setSimple(true);
		setUnselectedImageVisible(false);
		setSelectionBackground(new Color[] {Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW),
				Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW),}, new int[] {100}, true);

		addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(final SelectionEvent e) {
				layout.topControl = getControl();
				layout();
			}
		});
	}

	@Override
	public void setLayout(final Layout layout) {
		// Rejects every other layout so that the StackLayout, which tab switching depends on,
		// stays in place.
		throw new IllegalArgumentException();
	}

	@Override
	public Layout getLayout() {
		return layout;
	}

	public CTabItem createTab(final String name, final Control control) {
		return createTab(name, "folder", control, null);
	}

	public CTabItem createTab(final String name, final Viewer viewer, final Object options) {
		final CTabItem tab = createTab(name, "folder", viewer.getControl(), options);
		// getViewer reads this class-qualified key, not the plain "viewer" key set next.
		tab.setData(getClass().getName() + ".viewer", viewer);

		tab.setData("viewer", viewer);
		return tab;
	}

	private CTabItem createTab(final String name, final String icon, final Control control, final Object options) {
		final CTabItem tab = new CTabItem(this, SWT.FLAT);
		tab.setText(name);
		tab.setImage(IconFactory.getImage(icon));
		tab.setData("options", options);
		tab.setControl(control);

		// automatically select first if none has been selected
		if (getItemCount() == 1) {
			setSelection(0);
			layout.topControl = tab.getControl();
			layout();
		}

		return tab;
	}

	public Control getControl() {
		// Returns null when no tab is selected, for example before any tab has been created.
		return getSelectionIndex() == -1 ? null : getSelection().getControl();
	}

	public Viewer getViewer() {
		if (getSelectionIndex() == -1) {
			return null;
		} else {
			return (Viewer) getSelection().getData(getClass().getName() + ".viewer");
		}
	}
}
