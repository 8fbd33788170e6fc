/*
 * Shows the generated SQL script of a stored database object in a read-only PL/SQL source view.
 * getScript builds the text from the object, then adds grants and synonyms when the object is
 * grantable and those options are selected. When an OptionSet is given, the constructor adds one
 * checkbox per option to the toolbar; a toggle stores the choice, calls the onOptionChanched hook,
 * refreshes which boxes are enabled and rebuilds the text. setInput moves a model listener from
 * the old object to the new one, so model changes rebuild the text on the UI thread. One SqlScript
 * buffer is cleared and refilled on every rebuild, and the worksheet action reads its last
 * contents.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.ToadextBrowserPlugin;
import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver;
import com.raldaro.toadext.plsqlviewer.pldoc.PlDocResolverDetector;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.actions.SaveToFileAction;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.Hourglass;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Viewer to display source code.
 */ 
public class ScriptViewer extends AbstractDetailViewer
{
	/**
	 * Current input, or null after setInput(null); while set, refreshListener is attached to it.
	 */
	private AbstractStoredDBO dbo;
	private final PlSqlSourceViewer viewer;
	private final PlDocResolverDetector plDocDetector;
	/**
	 * Stays an empty array when no options panel is built, so updateOptionState then loops over
	 * nothing.
	 */
	private Button[] check = new Button[0];
	/**
	 * Reused buffer for every rebuild; options are registered on it only when the options panel is
	 * built.
	 */
	private final SqlScript script;
	private final OptionSet optionSet;
	
	public ScriptViewer(final Composite parent, final OptionSet optionSet)
	{
		super(parent, false, null);
		this.optionSet = optionSet;
		script = new SqlScript();
		
		Composite contentArea = getContentArea();
		contentArea.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));

		// Without an option set, no checkboxes are created and the toolbar area is left alone.
		if(optionSet != null)
		{
			createToolbarExtends(getToolbarExtend());
		}
		viewer = new PlSqlSourceViewer(contentArea, true, false, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY, null);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.installCurrentLineBackgroundPainter();

		// Detaches refreshListener when the text control is disposed, so the model stops calling
		// back into a disposed viewer.
		viewer.getControl().addListener(SWT.Dispose, new Listener(){
			@Override
			public void handleEvent(Event event)
			{
				if(dbo != null) dbo.removeListener(refreshListener); 
			}});

		// Kept so getAdapter can hand out its PL/Doc resolver for this source view.
		plDocDetector = new PlDocResolverDetector(viewer);
		
		addAction(new ToadextAction("refresh", "Refresh Script", "Refresh Script")
		{
			@Override
			public void execute()
			{
				// Reloads the object from the database before rebuilding the text, so the script
				// reflects its current state.
				dbo.refresh();
				viewer.setText(getScript());
				viewer.getTextWidget().setFocus();
			}
		});
		addSeparator();
		// Dialog settings keyed by this class and "saveToFile" hold the save action's state.
		IDialogSettings settings = ToadextBrowserPlugin.getSettings(getClass(), "saveToFile");
		addAction(new SaveToFileAction(viewer, settings)
		{
			@Override
			protected String[] getFilterExtensions()
			{
				return new String[]{"*.sql", "*.*"};
			}
			@Override
			protected String[] getFilterNames()
			{
				return new String[]{"SQL scripts", "All files"};
			}
		});
		
		addAction(new OpenSqlWorksheetAction());
	}

	/**
	 * Creates options panel on toolbar.
	 * @param parent to create at.
	 */
	private void createToolbarExtends(final Composite parent)
	{
		final SqlScriptOption[] options = optionSet.getOptions();
		// A null option array builds no panel, and check stays empty.
		if(options == null) return;
		
		parent.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		
		Composite composite = new Composite(parent, SWT.FLAT);
		composite.setLayout(LayoutFactory.createGridLayout(2, 0, 10, 0, 0));
		
		Label label = new Label(composite, SWT.FLAT);
		label.setText("Options:");
		GridData gd = new GridData();
		gd.horizontalIndent = 10;
		gd.verticalIndent = 2;
		gd.verticalAlignment = SWT.TOP;
		label.setLayoutData(gd);
		
		composite = new Composite(composite, SWT.FLAT);
		// Picks the checkbox columns from the option count: 1 to 3 options give one column, 4 to 6
		// give two, and 7 or more give three; for example, 5 options give 2.
		int columns = options.length > 6 ? 3 : (options.length > 3 ? 2 : 1);
		final GridLayout layout = LayoutFactory.createGridLayout(columns, 0, 10, 5, 2);
		layout.makeColumnsEqualWidth = true;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		check = new Button[options.length];
		for(int i = 0; i < options.length; i++)
		{
			final SqlScriptOption option = options[i];
			// Registers the option on the shared script, which getScript later queries by name,
			// such as "grants".
			script.addOption(option);
			check[i] = new Button(composite, SWT.CHECK);
			check[i].setText(option.getText());
			check[i].setSelection(option.isSelected());
			// The option name stored as widget data lets updateOptionState find the matching
			// option through getOption.
			check[i].setData(option.getName());
			check[i].addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The order matters: the new choice is stored first so the hook, the
					// availability pass and the rebuilt script all see it. The hourglass is
					// switched off in finally even if a step throws.
					Hourglass.on();
					try
					{
						option.setSelected(((Button)e.widget).getSelection());
						onOptionChanched(option.getName());
						updateOptionState();
						viewer.setText(getScript());
					}
					finally
					{
						Hourglass.off();
					}
				}
			});
		}
	}
	/**
	 * Updates the avaiable state of all available options. For example
	 * if current object does not have any synonyms, all checkboxes 
	 * which relates to synonyms will be diasbled and unchecked.
	 */
	private void updateOptionState()
	{
		for(final Button button : check)
		{
			// getOption throws IllegalArgumentException if no option has this name.
			final String name = button.getData().toString();
			final boolean available = optionSet.getOption(name).isAvailable();
			button.setEnabled(available);
			// An unavailable option is disabled and its checkbox is cleared.
			if(available == false) button.setSelection(false);
		}
	}
	/**
	 * Called when option changed. This method can be overriden.
	 * @param optionName 
	 */
	protected void onOptionChanched(String optionName)
	{
	}
	
	/**
	 * Rebuilds the text on any model change, whatever the property. The work is posted with
	 * asyncExec so it runs on the display thread. The listener is held in a field so the same
	 * instance can be removed in setInput and on dispose.
	 */
	private final IModelListener<AbstractStoredDBO> refreshListener = new ModelAdapter<AbstractStoredDBO>(){
		@Override
		protected void modelChanged(final AbstractStoredDBO object, ModelProperty property)
		{
			getControl().getDisplay().asyncExec(new Runnable(){
				@Override
				public void run()
				{
					viewer.setText(getScript());
					viewer.getTextWidget().setFocus();
				}});
		}};
	
	@Override
	public String getTitle()
	{
		return "Script";
	}
	
	@Override
	public void setInput(Object input)
	{
		// Detaches from the previous object first, so it no longer triggers rebuilds for this
		// viewer.
		if(dbo != null) dbo.removeListener(refreshListener);
		if(input == null)
		{
			// Null input blanks the text and disables the options toolbar.
			dbo = null;
			viewer.setText("");
			getToolbarExtend().setEnabled(false);
		}
		else
		{
			// The input must be an AbstractStoredDBO, or the cast fails.
			dbo = (AbstractStoredDBO)input;
			dbo.addListener(refreshListener);
			// The source view gets the object's connection before the generated text is loaded.
			viewer.setConnection(dbo.getConnection());
			viewer.setText(getScript());
			getToolbarExtend().setEnabled(true);
		}
		// Runs for both null and non-null input, so checkbox enablement always matches the current
		// option availability.
		updateOptionState();
	}

	@Override
	public boolean setFocus()
	{
		return viewer.getTextWidget().setFocus();
	}
	
	private String getScript()
	{
		// Clears the shared buffer, so each call starts from an empty script rather than appending
		// to the last one.
		script.clear();
		dbo.makeScript(script);
		// Grants and then synonyms are appended after the object's own script, and only for
		// grantable objects whose matching option is selected.
		if(dbo instanceof AbstractGrantableDBO)
		{
			if(script.isOptionSelected("grants"))
			{
				MGrant.makeScript(((AbstractGrantableDBO)dbo).getGrants(), script);
			}
			if(script.isOptionSelected("synonyms"))
			{
				for(MSynonym synonym : ((AbstractGrantableDBO)dbo).getSynonyms())
				{
					synonym.makeScript(script);
				}
			}
		}
		return script.getSource(); 
	}

	@Override
	public Object getInput()
	{
		return dbo;
	}

	@Override
	public IClipboardSelection getClipboardSelection()
	{
		return new ViewerSelection(viewer);
	}
	
	@Override
	public Object getAdapter(Class type)
	{
		// Only IPlDocResolver is answered here, from the detector; every other type goes to the
		// superclass.
		if(type == IPlDocResolver.class)
		{
			return this.plDocDetector.getResolver();
		}
		return super.getAdapter(type);
	}
	
	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener listener)
	{
		viewer.addPostSelectionChangedListener(listener);
	}
	
	@Override
	public void removePostSelectionChangedListener(ISelectionChangedListener listener)
	{
		viewer.removePostSelectionChangedListener(listener);
	}
	
	private class OpenSqlWorksheetAction extends ToadextAction
	{
		private OpenSqlWorksheetAction()
		{
			super("worksheet", "Open script in SQL Worksheet", "Open script in SQL Worksheet");
		}
		@Override
		protected void execute() throws Exception
		{
			// Opens the text last built into the shared script, without rebuilding it, together
			// with the object's connection.
			final PlSqlEditorInput input = new PlSqlEditorInput(dbo.getConnection(), script.getSource());
			ToadextEditorsPlugin.openSqlEditor(input);
		}
		
	}

	/**
	 * The script options. This class displayes as the <code>ToolbarExtend</code>
	 * in the <code>ScriptViewer</code>. To create script options, create
	 * the array of options in the <code>AbstractObjectViewer</code> constructor
	 * and then pass this instance to this viewer.
	 * @see ScriptViewer
	 */
	public static class OptionSet
	{
		/**
		 * The array is kept as given; ScriptViewer changes the selection state of these same
		 * option objects.
		 */
		private final SqlScriptOption[] options;

		/**
		 * Creates options viewer.
		 * @param viewer whose settings store the option states.
		 * @param options to manage.
		 */
		public OptionSet(
			final AbstractObjectViewer viewer, final SqlScriptOption[] options)
		{
			super();
			this.options = options;
			
			IDialogSettings settings = ToadextBrowserPlugin.getSettings(viewer.getClass());
			// With no saved "options" section, such as on first use, the options keep the
			// selection they were created with.
			IDialogSettings section = settings.getSection("options");
			if(section != null)
			{
				for(SqlScriptOption option : options)
				{
					// Each option's saved boolean is looked up by its name.
					option.setSelected(section.getBoolean(option.getName()));
				}
			}
			
			// Saves the selection when the owning viewer's control is disposed. The listener
			// removes itself before writing each option's state under its name.
			viewer.getControl().addDisposeListener(new DisposeListener(){
				@Override
				public void widgetDisposed(DisposeEvent e)
				{
					e.widget.removeDisposeListener(this);
					for(SqlScriptOption option : options)
					{
						ToadextBrowserPlugin.getSettings(viewer.getClass(), "options").put(option.getName(), option.isSelected());
					}
				}});
		}
		
		public SqlScriptOption[] getOptions()
		{
			return this.options;
		}

		/**
		 * Returns the option with specified name.
		 * @param name of option to get.
		 * @return named option.
		 * @throws IllegalArgumentException if option with specified name not found.
		 */
		public SqlScriptOption getOption(final String name)
		{
			// Linear search by exact name that returns the first match.
			for(final SqlScriptOption option : options)
			{
				if(option.getName().equals(name))
				{
					return option;
				}
			}
			throw new IllegalArgumentException("Script option " + name + " not found.");
		}
	}
}
