/*
 * Base for SWT dialogs that let a user set options and then show the SQL script those options
 * produce. The constructor takes the connection, title and icon; configureShell applies the title
 * and icon. createDialogArea builds the subclass's input controls first, then a read-only SQL
 * preview, then asks the subclass to attach listeners and fires one initial onInputChanged.
 * Subclasses react to input by calling setSource, which updates the preview and the value later
 * read through getSource. The protected helpers build labels, groups, check boxes, radio buttons,
 * spacers and sorted combos in a GridLayout style.
 */
package com.raldaro.toadext.plsqlviewer.dialogs;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.util.LayoutFactory;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractSqlDialog extends Dialog {
	private final IMConnection cn;
	private final String title;
	private final String icon;
	private PlSqlSourceViewer txtSql;
	private String source;

	protected AbstractSqlDialog(IMConnection cn, String title, String icon) {
		// Display.getCurrent() returns null on a thread that is not an SWT UI thread, so this
		// dialog must be constructed on the UI thread, while a shell is active.
		super(Display.getCurrent().getActiveShell());

		this.cn = cn;
		this.title = title;
		this.icon = icon;
	}

	public final IMConnection getConnection() {
		return cn;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
		if (icon != null) {
			shell.setImage(IconFactory.getImage(icon));
		}
	}

	/**
	 * The order matters: the preview must exist before onInputChanged runs, because subclasses
	 * call setSource from it and setSource writes to txtSql. registerListener comes before the
	 * first onInputChanged so the initial state matches what later events would produce.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		createContent(composite);
		createPreviewPanel(composite);

		registerListener();
		onInputChanged();

		return composite;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite buttonBar = (Composite) super.createButtonBar(parent);
		// Replaces the default button bar layout with a two-column grid using this project's
		// spacing values.
		buttonBar.setLayout(LayoutFactory.createGridLayout(2, 5, 5, 3, 3));
		return buttonBar;
	}

	protected abstract Composite createContent(Composite parent);

	protected abstract void registerListener();

	protected final Label createLabel(Composite parent, String text, int style) {
		Label label = new Label(parent, style);
		label.setText(text);
		label.setBackground(parent.getBackground());
		return label;
	}

	/**
	 * Returns the inner composite, not the Group, so callers add children and set a layout on that
	 * composite. The span and alignment arguments apply to the Group in the parent's grid.
	 */
	protected Composite createGroup(Composite parent, String text, int horizontalAlignment, int verticalAlignment, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace, int horizontalSpan, int verticalSpan) {
		Group group = new Group(parent, SWT.NONE);
		GridData layout = new GridData(horizontalAlignment, verticalAlignment, grabExcessHorizontalSpace, grabExcessVerticalSpace);
		layout.horizontalSpan = horizontalSpan;
		layout.verticalSpan = verticalSpan;
		
		group.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		group.setLayoutData(layout);
		group.setText(text);
		
		Composite composite = new Composite(group, SWT.FLAT);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		return composite;
	}

	protected Button createCheckBox(Composite parent, String text, int horizontalAlignment, int verticalAlignment, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace, int horizontalSpan, int verticalSpan) {
		return createButton(parent, text, horizontalAlignment, verticalAlignment, grabExcessHorizontalSpace, grabExcessVerticalSpace, horizontalSpan, verticalSpan, SWT.CHECK);
	}

	protected Button createRadioButton(Composite parent, String text, int horizontalAlignment, int verticalAlignment, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace, int horizontalSpan, int verticalSpan) {
		return createButton(parent, text, horizontalAlignment, verticalAlignment, grabExcessHorizontalSpace, grabExcessVerticalSpace, horizontalSpan, verticalSpan, SWT.RADIO);
	}

	private Button createButton(Composite parent, String text, int horizontalAlignment, int verticalAlignment, boolean grabExcessHorizontalSpace, boolean grabExcessVerticalSpace, int horizontalSpan, int verticalSpan, int style) {
		Button button = new Button(parent, style);
		GridData layout = new GridData(horizontalAlignment, verticalAlignment, grabExcessHorizontalSpace, grabExcessVerticalSpace);
		layout.horizontalSpan = horizontalSpan;
		layout.verticalSpan = verticalSpan;

		button.setText(text);
		button.setLayoutData(layout);
		button.setBackground(parent.getBackground());
		return button;
	}

	protected void createFiller(Composite parent, int horizontalSpan) {
		Composite composite = new Composite(parent, SWT.FLAT);
		composite.setBackground(parent.getBackground());

		// A blank spacer with the default width and a 10 pixel height hint, spanning the given
		// number of grid columns.
		GridData layout = new GridData(SWT.DEFAULT, 10);
		layout.horizontalSpan = horizontalSpan;
		composite.setLayoutData(layout);
	}

	/**
	 * Names are copied out of the collection and sorted before adding, so the combo order is
	 * String natural order and ignores the collection's order. This is case-sensitive: "Zeta"
	 * comes before "alpha". An empty collection adds nothing.
	 */
	protected void fillCombo(CCombo combo, IModelCollection<? extends INamedModel> values) {
		String[] names = new String[values.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = values.get(i).getName();
		}

		Arrays.sort(names);

		for (String name : names) {
			combo.add(name);
		}
	}

	protected void createPreviewPanel(Composite parent) {
		Composite composite = createGroup(parent, "SQL Script:", SWT.FILL, SWT.TOP, false, false, 2, 1);
		composite.setLayout(LayoutFactory.createGridLayout(1, 3, 8, 7, 7));
		// Overrides the layout data createGroup gave the inner composite, so the preview area
		// grabs spare space in both directions.
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));

		GridData layout = new GridData(SWT.FILL, SWT.LEFT, true, false);
		// A fixed 80 pixel height hint keeps the preview small whatever the script length; the
		// scroll bars handle longer text.
		layout.heightHint = 80;

		txtSql = new PlSqlSourceViewer(composite, false, false, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY, cn);
		txtSql.getTextWidget().setLayoutData(layout);
	}
	
	protected abstract void onInputChanged();	

	/**
	 * Valid only after createDialogArea has built the preview, since txtSql is null before that.
	 * The viewer text and the stored copy are set together, so getSource returns what is shown.
	 */
	protected final void setSource(String source) {
		txtSql.setText(source);
		this.source = source;
	}

	/**
	 * Null until a subclass first calls setSource.
	 */
	public final String getSource() {
		return source;
	}
}
