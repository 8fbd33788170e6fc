/*
 * Builds the workbench preference page for dataset export: a common open-file option plus XML,
 * HTML and CSV tabs whose field editors read and write the plugin preference store. createContents
 * builds every tab first, which fills the fixed editors array. It then binds and loads all editors
 * and checks the CDATA table rows from the stored list of type codes. The CDATA table shows type
 * names taken from sqlTypes, so saving maps the checked names back to codes through getKey and
 * stores them as text. performDefaults and performOk walk the same editors array, so they depend
 * on createContents having run.
 */
package com.raldaro.toadext.ui.converter.prefs;

import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.ui.converter.prefs.DatasetConverterPreference.IConstants;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.util.Str;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class DatasetConverterPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	private final IPreferenceStore store = ToadextUiPlugin.getDefault().getPreferenceStore();

	/**
	 * Each of slots 0 to 12 is assigned by exactly one page builder. The loops in createContents,
	 * performDefaults and performOk touch every slot, so a new editor needs a new index and a
	 * larger array.
	 */
	private final FieldEditor[] editors = new FieldEditor[13];
	/**
	 * Maps a JDBC type code to the name shown in the CDATA table. The names are the viewer's
	 * elements and getKey searches by name, so each name must stay unique for its code to survive
	 * a save.
	 */
	private final Map<Integer, String> sqlTypes = new HashMap<Integer, String>();

	/**
	 * Preview of the chosen CSS style; the combo listener and performDefaults both refresh it.
	 */
	private Label lbImage;
	private CheckboxTableViewer viewer;

	public DatasetConverterPreferencePage()
	{
		// Use the BFILE type. This constant doesn't exist in any JDBC interface.
		sqlTypes.put(new Integer(-13), "BFILE");
		sqlTypes.put(new Integer(Types.BLOB), "BLOB");
		sqlTypes.put(new Integer(Types.CHAR), "CHAR");
		sqlTypes.put(new Integer(Types.CLOB), "CLOB");
		// Use the INTERVAL DAY TO SECOND type. This constant doesn't exist in any JDBC interface.
		sqlTypes.put(new Integer(-104), "INTERVAL DAY TO SECOND");
		sqlTypes.put(new Integer(Types.LONGVARBINARY), "LONGVARBINARY");
		sqlTypes.put(new Integer(Types.LONGVARCHAR), "LONGVARCHAR");
		sqlTypes.put(new Integer(Types.NCHAR), "NCHAR");
		sqlTypes.put(new Integer(Types.NCLOB), "NCLOB");
		sqlTypes.put(new Integer(Types.NUMERIC), "NUMERIC");
		sqlTypes.put(new Integer(Types.NVARCHAR), "NVARCHAR");
		// Use the RAW type. This constant doesn't exist in any JDBC interface.
		sqlTypes.put(new Integer(-3), "RAW");
		sqlTypes.put(new Integer(Types.ROWID), "ROWID");
		sqlTypes.put(new Integer(2007), "SQL XML");
		sqlTypes.put(new Integer(Types.STRUCT), "STRUCT");
		sqlTypes.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");
		sqlTypes.put(new Integer(-101), "TIMESTAMP WITH TIME ZONE");
		sqlTypes.put(new Integer(-102), "TIMESTAMP WITH LOCAL TIME ZONE");
		sqlTypes.put(new Integer(Types.VARCHAR), "VARCHAR");
	}

	protected Control createContents(Composite parent)
	{
		// leave the common part
		final Group groupX = createGroup(parent, "Common settings:");
		editors[10] = new BooleanFieldEditor(IConstants.PREFERENCE_OPENFILE, "Open file after execution", groupX);
		// Set after the editor is built, because a field editor installs its own grid layout on
		// its parent and this call replaces it. The groups below keep the same order.
		groupX.setLayout(LayoutFactory.createGridLayout(1, 10, 10, 6, 6));

		// create tab items:
		TabFolder folder = new TabFolder(parent, SWT.TOP);

		createTab(folder, createXmlPage(folder), "XML");
		createTab(folder, createHtmlPage(folder), "HTML");
		createTab(folder, createCSVPage(folder), "CSV");

		// initialize all preference editors:
		for (FieldEditor editor : editors)
		{
			initEditor(editor);
		}

		// The stored value lists type codes but the viewer holds names, so each code is translated
		// through sqlTypes before it is checked. For example, the default CLOB and BLOB codes
		// check the rows named CLOB and BLOB.
		int[] checked = Str.stringToIntArray(store.getString(IConstants.PREFERENCE_COLUMNASCDATA));
		for (int columnType : checked)
		{
			Object sqlType = sqlTypes.get(new Integer(columnType));
			viewer.setChecked(sqlType, true);
		}

		// The tab folder becomes the page's control; the common group is already a child of
		// parent, placed above it.
		return folder;
	}

	private Composite createTab(TabFolder parent, Composite page, String title)
	{
		TabItem item = new TabItem(parent, SWT.NONE);
		item.setText(title);
		item.setControl(page);
		return page;
	}

	private Composite createHtmlPage(TabFolder parent)
	{
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(LayoutFactory.createGridLayout(1, 10, 10, 6, 6));

		final Group group1 = createGroup(page, "CSS Style:");
		final Composite rightSide = new Composite(group1, SWT.NONE);
		rightSide.setLayout(LayoutFactory.createGridLayout(2, 3, 10, 6, 6));

		final String[][] styles = { { "Blue", "style1" }, { "Yellow", "style2" }, { "Gray", "style3" },
			{ "Red", "style4" } };
		editors[11] = new ComboFieldEditor(IConstants.PREFERENCE_CSSSTYLE, "Select style:", styles, rightSide);

		// Keeps the preview in step with the combo. The new value is a style key such as style2,
		// which becomes the path export/images/style2.png.
		editors[11].setPropertyChangeListener(new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				lbImage.setImage(createImage("export/images/" + event.getNewValue() + ".png"));
			}
		});

		lbImage = new Label(group1, SWT.NONE);
		// Shows the currently stored style when the page opens.
		lbImage.setImage(createImage("export/images/" + store.getString(IConstants.PREFERENCE_CSSSTYLE) + ".png"));

		group1.setLayout(LayoutFactory.createGridLayout(1, 20, 10, 6, 6));

		return page;
	}

	/**
	 * Returns an image cached in the plugin's image registry under its resource path. On the first
	 * request the path is registered as a descriptor from the com.raldaro.toadext.ui bundle and
	 * looked up again. Later calls reuse the same image, and the registry handles disposing it.
	 */
	private static Image createImage(String path)
	{
		ImageRegistry registry = ToadextUiPlugin.getDefault().getImageRegistry();
		Image result = registry.get(path);
		if (result == null)
		{
			registry.put(path, AbstractUIPlugin.imageDescriptorFromPlugin("com.raldaro.toadext.ui", path));
			result = registry.get(path);
		}
		return result;
	}

	private Composite createXmlPage(TabFolder parent)
	{
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(LayoutFactory.createGridLayout(1, 10, 10, 6, 6));

		final Group group1 = createGroup(page, "Encoding:");
		final String[][] encodings = { { "UTF-8", "UTF-8" }, { "UTF-16", "UTF-16" } };
		editors[0] = new ComboFieldEditor(IConstants.PREFERENCE_ENCODING, "Encoding:", encodings, group1);
		group1.setLayout(LayoutFactory.createGridLayout(2, 3, 10, 6, 6));

		final Group group2 = createGroup(page, "Naming:");
		editors[1] = new StringFieldEditor(IConstants.PREFERENCE_ROOTTAGNAME, "Name of the root tag:", group2);
		editors[2] = new StringFieldEditor(IConstants.PREFERENCE_ROWTAGNAME, "Name of the row tag:", group2);
		group2.setLayout(LayoutFactory.createGridLayout(2, 3, 10, 6, 6));

		final Group group3 = createGroup(page, "Options:");

		editors[3] = new BooleanFieldEditor(IConstants.PREFERENCE_TRIMVALUES, "Trim string values", group3);
		editors[4] = new IntegerFieldEditor(IConstants.PREFERENCE_INDENTSIZE, "Indent size:", group3);
		editors[5] = new BooleanFieldEditor(IConstants.PREFERENCE_NULLFIELDS, "Include null fields", group3);
		group3.setLayout(LayoutFactory.createGridLayout(3, 3, 10, 6, 6));

		final Group group4 = new Group(page, SWT.SHADOW_IN);
		group4.setLayout(LayoutFactory.createGridLayout(2, 5, 10, 5, 5));
		group4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group4.setText("CDATA export selection");

		final Table table = new Table(group4, SWT.CHECK | SWT.BORDER);
		table.setLinesVisible(false);
		table.setHeaderVisible(false);

		viewer = new CheckboxTableViewer(table);
		// Ignores the input and lists every name in sqlTypes, so the table always shows the full
		// set.
		viewer.setContentProvider(new SimpleTableContentProvider()
		{
			public Object[] getElements(Object inputElement)
			{
				return sqlTypes.values().toArray();
			}
		});
		GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData2.verticalSpan = 2;
		layoutData2.heightHint = 100;
		layoutData2.grabExcessVerticalSpace = true;
		table.setLayoutData(layoutData2);

		Button btToggle = new Button(group4, SWT.PUSH);
		btToggle.setText("Select All");
		btToggle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btToggle.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				viewer.setAllChecked(true);
			}
		});

		Button btAllOff = new Button(group4, SWT.PUSH);
		btAllOff.setText("  Select None  ");
		btAllOff.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		btAllOff.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				viewer.setAllChecked(false);
			}
		});

		// ViewerSorter orders rows by their label text, which gives alphabetical type names
		// whatever order the map uses.
		viewer.setSorter(new ViewerSorter());
		// getElements ignores this value; setting an input is what makes the viewer fill the
		// table.
		viewer.setInput("");

		return page;
	}

	private Composite createCSVPage(TabFolder parent)
	{
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(LayoutFactory.createGridLayout(1, 10, 10, 6, 6));

		Group group1 = createGroup(page, "Options:");

		// charFieldEditor limits each of the three CSV characters to a single character.
		editors[6] = charFieldEditor(IConstants.PREFERENCE_SEPARATOR, "Field delimiter:", group1);
		editors[7] = charFieldEditor(IConstants.PREFERENCE_QUOTECHAR, "Text delimiter:", group1);
		editors[8] = charFieldEditor(IConstants.PREFERENCE_ESCAPECHAR, "Escape character:", group1);

		group1.setLayout(LayoutFactory.createGridLayout(2, 3, 10, 6, 6));

		// Nested composite that holds the two check boxes in their own one-column layout inside
		// the options group.
		Composite group2 = new Composite(group1, SWT.NONE);

		editors[9] = new BooleanFieldEditor(IConstants.PREFERENCE_COLUMNHEADERS, "Include column headers", group2);
		editors[12] = new BooleanFieldEditor(IConstants.PREFERENCE_NUMBERSINQUOTATIONS, "Numbers in quotations", group2);
		group2.setLayout(LayoutFactory.createGridLayout(1, 3, 0, 0, 12));
		return page;
	}

	/**
	 * Accepts at most one character. StringFieldEditor allows an empty string by default, so the
	 * field can also be left empty.
	 */
	private StringFieldEditor charFieldEditor(String name, String text, Composite parent)
	{
		StringFieldEditor editor = new StringFieldEditor(name, text, parent);
		editor.setTextLimit(1);
		return editor;
	}

	private Group createGroup(Composite parent, String text)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	/**
	 * Binds the editor to this page, which is used for error messages and validity, and to the
	 * store set in init. The store must be set before load, because load reads the value from it.
	 */
	private void initEditor(FieldEditor editor)
	{
		editor.setPage(this);
		editor.setPreferenceStore(getPreferenceStore());
		editor.load();
	}

	/**
	 * The workbench calls this before createContents, so the page store is the same plugin store
	 * that the store field holds.
	 */
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(ToadextUiPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Resets the controls only; nothing is written until performOk. Each editor shows its default,
	 * a CDATA row is checked only when its code is in DEFAULT_COLUMNASCDATA, and the preview shows
	 * the default style.
	 */
	protected void performDefaults()
	{
		for (FieldEditor editor : editors)
		{
			editor.loadDefault();
		}
		for (Integer columnType : sqlTypes.keySet())
		{
			Object sqlType = sqlTypes.get(columnType);
			viewer.setChecked(sqlType, isDefault(columnType.intValue()));
		}
		lbImage.setImage(createImage("export/images/" + store.getDefaultString(IConstants.PREFERENCE_CSSSTYLE) + ".png"));
	}

	/**
	 * Returns before storing anything if any editor is invalid, for example a non-numeric indent
	 * size, so a save never writes only some of the editors.
	 */
	public boolean performOk()
	{
		for (FieldEditor editor : editors)
		{
			if (!editor.isValid())
				return false;
		}
		for (FieldEditor editor : editors)
		{
			editor.store();
		}
		// Checked names are mapped back to codes in the order getCheckedElements returns them.
		// With BLOB and CLOB checked, the stored text holds Types.BLOB and Types.CLOB.
		int[] checked = new int[viewer.getCheckedElements().length];
		for (int i = 0; i < viewer.getCheckedElements().length; i++)
			checked[i] = getKey(viewer.getCheckedElements()[i]);
		store.setValue(IConstants.PREFERENCE_COLUMNASCDATA, Str.intArrayToString(checked));
		return super.performOk();
	}

	/**
	 * True when the code appears in the default CDATA list, which is parsed again on each call.
	 */
	private boolean isDefault(int columnType)
	{
		int[] defaultCdataTypes = Str.stringToIntArray(IConstants.DEFAULT_COLUMNASCDATA);
		for (int defaultType : defaultCdataTypes)
		{
			if (defaultType == columnType)
				return true;
		}
		return false;
	}

	/**
	 * Finds the code for a name by scanning sqlTypes linearly. Returns 99999 when no entry's name
	 * equals the value.
	 */
	private int getKey(Object value)
	{
		for (Iterator iter = sqlTypes.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry element = (Map.Entry) iter.next();
			if (((String) element.getValue()).equals(value))
				return ((Integer) element.getKey()).intValue();
		}
		return 99999;
	}
}
