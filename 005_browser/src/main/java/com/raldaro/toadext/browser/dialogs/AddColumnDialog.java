/*
 * Presents a two-tab dialog for adding one column to a table: a Properties tab with name,
 * datatype, size, scale, default and comment inputs, and an SQL tab that previews the generated
 * statements. Each input field is registered in a name-keyed map, and getScript reads every value
 * back through that map. It builds an ALTER TABLE … ADD statement and, when a comment was typed, a
 * COMMENT ON COLUMN statement. Choosing a datatype enables or clears the size and scale fields
 * according to that type's flags. Pressing OK runs the script on the table's connection and closes
 * the dialog only when the run reports success.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.ui.controls.StackTabFolder;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.OraUtil;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddColumnDialog extends Dialog
{
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String CMD_ADD_COLUMN   = "ALTER TABLE {0}\n  ADD ({1} {2}{3})";
	/**
	 * Placeholders are the table display name, the column name and the comment literal. The
	 * comment arrives already wrapped in single quotes with its inner quotes doubled, so
	 * MessageFormat only substitutes it as an argument.
	 */
	private static final String CMD_ADD_COMMENT  = "COMMENT ON COLUMN {0}.{1}\n     IS {2}";
	// '#' marks where the size and scale are inserted
	private static final List<Datatype> types = Arrays.asList(
			new Datatype("BFILE", false, false),
			new Datatype("BLOB", false, false),
			new Datatype("CHAR#", true, false),
			new Datatype("CHAR VARYING#", true, false),
			new Datatype("CHARACTER", false, false),
			new Datatype("CHARACTER VARYING#", true, false),
			new Datatype("CLOB", false, false),
			new Datatype("DATE", false, false),
			new Datatype("DECIMAL#", true, true),
			new Datatype("DOUBLE PRECISION", false, false),
			new Datatype("FLOAT#", true, false),
			new Datatype("INT", false, false),
			new Datatype("INTEGER", false, false),
			new Datatype("INTERVAL DAY TO SECOND", false, false),
			new Datatype("LONG", false, false),
			new Datatype("LONG RAW", false, false),
			new Datatype("MSLABEL", false, false),
			new Datatype("NATIONAL CHAR#", true, false),
			new Datatype("NATIONAL CHAR VARYING#", true, false),
			new Datatype("NATIONAL CHARACTER#", true, false),
			new Datatype("NATIONAL CHARACTER VARYING#", true, false),
			new Datatype("NCHAR#", true, false),
			new Datatype("NCHAR VARYING#", true, false),
			new Datatype("NCLOB", false, false),
			new Datatype("NUMBER#", true, true),
			new Datatype("NUMERIC#", true, true),
			new Datatype("NVARCHAR2#", true, false),
			new Datatype("RAW#", true, false),
			new Datatype("REAL", false, false),
			new Datatype("ROWID", false, false),
			new Datatype("SMALLINT", false, false),
			new Datatype("SYS.XMLTYPE", false, false),
			new Datatype("TIMESTAMP#", true, false),
			new Datatype("TIMESTAMP# WITH TIME ZONE", true, false),
			new Datatype("TIMESTAMP# WITH LOCAL TIME ZONE", true, false),
			new Datatype("URITYPE", false, false),
			new Datatype("UROWID", false, false),
			new Datatype("VARCHAR#", true, false),
			new Datatype("VARCHAR2#", true, false));

	// ===========================================================
	// Fields
	// ===========================================================
	
	private final IMTable table;
	private Composite dialogArea;
	private ListViewer dataTypeViewer;
	/**
	 * Input fields keyed by the names passed to addStringInputField and addNumericInputField
	 * ("name", "size", "scale", "default", "comment"). getInputField returns null for any other
	 * key, and getValue would then throw.
	 */
	private final Map<String, Text> controls = new HashMap<String, Text>();

	// ===========================================================
	// Methods
	// ===========================================================
	
	public AddColumnDialog(Shell parentShell, IMTable table)
	{
		super(parentShell);
		this.table = table;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Add column");
	}
	
	/**
	 * Creates a bordered text field capped at limit characters, which selects its content on
	 * focus, stretches across its grid cell and is registered under name.
	 */
	private Text addStringInputField(Composite parent, String name, int limit)
	{
		Text txText = new Text(parent, SWT.BORDER);
		new StringValidator(txText, limit);
		txText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		controls.put(name, txText);
		return txText;
	}

	/**
	 * Like a string field, but right-aligned, accepting digits only and capped at size characters;
	 * it gets no horizontal-fill layout data.
	 */
	private Text addNumericInputField(Composite parent, String name, int size)
	{
		Text txText = new Text(parent, SWT.BORDER | SWT.RIGHT);
		new NumberValidator(txText, size);
		controls.put(name, txText);
		return txText;
	}

	private Text getInputField(String name)
	{
		return controls.get(name);
	}
	
	private String getValue(String name)
	{
		return getInputField(name).getText();
	}
	
	private Label addLabel(Composite parent, String text)
	{
		GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		layoutData.verticalIndent = 2;

		Label lblName = new Label(parent, SWT.FLAT | SWT.RIGHT);
		lblName.setText(text);
		lblName.setLayoutData(layoutData);
		
		return lblName;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite mainArea = (Composite)super.createDialogArea(parent);
		mainArea.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 3, 3));

		// Properties and SQL are tabs of this folder. The form composite and the SQL viewer's text
		// widget are both created as children of the folder before being attached with createTab.
		StackTabFolder folder = new StackTabFolder(mainArea, SWT.NONE);
		folder.setLayoutData(new GridData(300, 250));

		dialogArea = new Composite(folder, SWT.FLAT);
		dialogArea.setLayout(LayoutFactory.createGridLayout(2, 3, 5, 10, 10));
		folder.createTab("Properties", dialogArea);

		addLabel(dialogArea, "Name:");
		addStringInputField(dialogArea, "name", 30);

		addLabel(dialogArea, "Datatype:");
		org.eclipse.swt.widgets.List lsDataTypes = new org.eclipse.swt.widgets.List(dialogArea, SWT.FLAT | SWT.BORDER | SWT.V_SCROLL);
		lsDataTypes.setLayoutData(new GridData(GridData.FILL_BOTH));
		dataTypeViewer = new ListViewer(lsDataTypes);
		dataTypeViewer.setLabelProvider(new LabelProvider()
		{
			
			@Override
			public String getText(Object element)
			{
				return ((Datatype)element).name.replace("#", "");
			}
		});
		// Keeps whatever list setInput passes in and returns it as an array. getElements relies on
		// inputChanged having run first, which the setInput call below ensures.
		dataTypeViewer.setContentProvider(new IStructuredContentProvider()
		{
			private List<?> dataTypes;
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
				dataTypes = (List<?>)newInput;
			}
			
			@Override
			public void dispose()
			{
			}
			
			@Override
			public Object[] getElements(Object inputElement)
			{
				return dataTypes.toArray();
			}
		});
		
		dataTypeViewer.setInput(types);

		addLabel(dialogArea, "Size:");
		addNumericInputField(dialogArea, "size", 5);

		addLabel(dialogArea, "Scale:");
		addNumericInputField(dialogArea, "scale", 5);

		addLabel(dialogArea, "Default:");
		addStringInputField(dialogArea, "default", 4000);

		addLabel(dialogArea, "Comment:");
		addStringInputField(dialogArea, "comment", 4000);
		
		final PlSqlSourceViewer txSql = new PlSqlSourceViewer(folder, false, false, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL, table.getConnection());
		// The preview is rebuilt from the current form values each time its text widget gains
		// focus, rather than on every edit in the Properties tab.
		txSql.getTextWidget().addFocusListener(new FocusAdapter()
		{

			@Override
			public void focusGained(FocusEvent e)
			{
				txSql.setText(getScript().getSource());
			}
		});
		folder.createTab("SQL", txSql.getTextWidget());
		
		// The first entry (BFILE) is selected before the selection listener is attached, so its
		// size and scale state comes from the explicit call. That call must follow creation of the
		// size and scale fields, because initSizeAndScale looks them up by name.
		Datatype initialType = types.get(0);
		initSizeAndScale(initialType);
		dataTypeViewer.setSelection(new StructuredSelection(initialType));

		dataTypeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				Datatype type = (Datatype)((IStructuredSelection)event.getSelection()).getFirstElement();
				initSizeAndScale(type);				
			}
		});
		
		dialogArea.layout();
		getInputField("name").setFocus();
		
		return mainArea;
	}
	
	/**
	 * Enables size only for types flagged hasSize and scale only for hasScale, and always clears
	 * size. Scale is set to "0" when enabled and emptied otherwise, so NUMBER with size 10 yields
	 * NUMBER(10,0) unless the scale is edited.
	 */
	private void initSizeAndScale(Datatype type)
	{
		Text txSize = getInputField("size");
		Text txScale = getInputField("scale");
		txSize.setEnabled(type.hasSize);
		txSize.setText("");
		txScale.setEnabled(type.hasScale);
		txScale.setText(txScale.isEnabled() ? "0" : "");
	}
	
	@Override
	protected Control createButtonBar(Composite parent)
	{
		Composite buttonBar = (Composite)super.createButtonBar(parent);
		buttonBar.setLayout(LayoutFactory.createGridLayout(2, 5, 5, 3, 3));
		return buttonBar;
	}
	
	@Override
	protected void okPressed()
	{
		// SqlRunnable.run executes the script with the connection's user SQL executor. When it
		// returns false, the dialog stays open with the entered values intact.
		if (SqlRunnable.run(table.getConnection().getUserSqlExecutor(), getScript()))
			super.okPressed();
	}
	
	public SqlScript getScript()
	{
		SqlScript script = new SqlScript();

		Datatype datatype = (Datatype)((IStructuredSelection)dataTypeViewer.getSelection()).getFirstElement();
		// The typed name passes through both OraUtil helpers, and the same columnName feeds both
		// statements so they refer to the same column.
		String columnName = OraUtil.makeDisplayName(OraUtil.getNameFromInputString(getValue("name")));
		// Fills {0} with the table, {1} with the column, {2} with the type after '#' is replaced
		// by the size/scale suffix, and {3} with the default clause. For example, NUMBER# with
		// size 10, scale 2 and default 0 gives "ADD (COL NUMBER(10,2) DEFAULT 0)". TIMESTAMP# WITH
		// TIME ZONE with size 6 gives TIMESTAMP(6) WITH TIME ZONE, and a name without '#' ignores
		// the suffix.
		script.append(MessageFormat.format(CMD_ADD_COLUMN,
				new Object[]
				{
						table.getDisplayName(true),
						columnName,
						datatype.name.replace("#", getSizeAndScale()),
						getDefault()
				}));
		
		if (getValue("comment").length() > 0)
		{
			// Doubling single quotes keeps the comment a single SQL string literal: it's becomes
			// 'it''s'.
			String comment = getValue("comment").replace("'", "''");
			script.append(MessageFormat.format(CMD_ADD_COMMENT,
					new Object[]
					{
						table.getDisplayName(true),
						columnName,
						"'" + comment + "'",
					}));
		}
		
		return script;
	}

	/**
	 * Returns " DEFAULT " followed by the raw text, whose leading space separates it from the
	 * type, or an empty string when the field is blank. The text is inserted unquoted, so a string
	 * default must be typed with its own quotes.
	 */
	private String getDefault()
	{
		String str = "";
		if (getValue("default").length() > 0)
			str = " DEFAULT " + getValue("default");
		return str;
	}
	
	/**
	 * Size alone gives "(10)", and size with scale gives "(10,2)". Scale is ignored when size is
	 * blank, so a blank size yields an empty string even while the scale field shows "0".
	 */
	private String getSizeAndScale()
	{
		String str = "";
		if (getValue("size").length() > 0)
		{
			str = "(" + getValue("size");
			if (getValue("scale").length() > 0)
				str += "," + getValue("scale");
			str += ")";
		}
		return str;
	}
	
	// ===========================================================
	// Inner Classes
	// ===========================================================

	private static class NumberValidator implements Listener
	{
		// ===========================================================
		// Fields
		// ===========================================================
	
		private final Text control;
		private final int size;

		// ===========================================================
		// Methods
		// ===========================================================
	
		private NumberValidator(Text control, int size)
		{
			this.control = control;
			this.size = size;
			control.setTextLimit(this.size);
			// One instance handles key, modify and focus events for its field. The text limit and
			// the length check in handleEvent both use size.
			control.addListener(SWT.KeyDown, this);
			control.addListener(SWT.Modify, this);
			control.addListener(SWT.FocusIn, this);
		}

		@Override
		public void handleEvent(Event e)
		{
			switch (e.type)
			{
				case SWT.KeyDown:
					char ch = e.character;
					// Keys whose character is identifier-ignorable always pass; these include
					// backspace, delete and keys reporting character 0. Any other key is cancelled
					// unless it is a digit and the field holds fewer than size characters.
					if (!Character.isIdentifierIgnorable(ch))
						if (control.getText().length() == size || ch < '0' || ch > '9')
							e.doit = false;
					break;
				case SWT.FocusIn:
					// Selecting everything on focus lets a newly typed number replace the old one.
					control.selectAll();
					break;
				case SWT.Modify:
					// Only enabled fields are re-selected when emptied, so the disabled fields
					// cleared by initSizeAndScale are skipped.
					if (control.getText().length() == 0 && control.isEnabled())
					{
						control.selectAll();
					}
					break;
			}
		}
	}
	
	/**
	 * Only sets the text limit and selects the content on focus; it does not filter characters.
	 */
	private static class StringValidator implements Listener
	{
		// ===========================================================
		// Fields
		// ===========================================================
	
		private final Text control;
		
		// ===========================================================
		// Methods
		// ===========================================================
	
		private StringValidator(Text control, int size)
		{
			this.control = control;
			this.control.setTextLimit(size);
			control.addListener(SWT.FocusIn, this);
		}

		@Override
		public void handleEvent(Event e)
		{
			switch (e.type)
			{
				case SWT.FocusIn:
					control.selectAll();
					break;
			}
		}
	}
	
	/**
	 * name holds the SQL type text with '#' where the size/scale suffix goes; hasSize and hasScale
	 * decide which of those two fields are enabled.
	 */
	private static class Datatype
	{
		private final String name;
		private final boolean hasSize;
		private final boolean hasScale;
		
		private Datatype(String name, boolean hasSize, boolean hasScale)
		{
			this.name = name;
			this.hasSize = hasSize;
			this.hasScale = hasScale;
		}
	}
}
