/*
 * Lets the user compose an ANALYZE statement for a named object of a given type and hands it to
 * the AbstractSqlDialog base class as SQL source. Three radio groups choose the statistics action,
 * the sample size for estimation and an optional FOR clause. Their enabled states depend on each
 * other through listeners on the Estimate and Delete buttons. Every option change calls
 * onInputChanged, which rebuilds the statement text and passes it to setSource. The statistics
 * panel must be created first, because the other two panels attach listeners to its buttons.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.plsqlviewer.dialogs.AbstractSqlDialog;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.SqlSourceBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;

public class AnalyzeDialog extends AbstractSqlDialog
{
	// ===========================================================
	// Fields
	// ===========================================================
	
	private final String type;
	private Button btnCompute;
	private Button btnEstimate;
	private Button btnDelete;
	private Button btnAllIndexes;
	private Button btnAllIndexedColumns;
	private Button btnAllColumns;
	private Button btnTable;
	private Button btnPercent;
	private Button btnRows;
	private Spinner spinner;
	private Button btnNone;
	private Composite sampleGroup;
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	public AnalyzeDialog(IMConnection con, String type, String name)
	{
		// The object name goes to the superclass, while type is inserted verbatim after "analyze"
		// in the generated text.
		super(con, name, "analyze");
		this.type = type;
	}

	@Override
	protected Composite createContent(Composite content)
	{
		content.setLayout(LayoutFactory.createGridLayout(1, 3, 5, 5, 3));

		Composite statisticsOptions = createGroup(content, "Statistic Options:", SWT.FILL, SWT.TOP, true, false, 1, 1);
		createStatisticOptionsPanel(statisticsOptions);
		
		sampleGroup = createGroup(content, "Sample Options:", SWT.LEFT, SWT.FILL, false, true, 1, 2);
		createSampleOptionsPanel(sampleGroup);
		
		Composite forOptions = createGroup(content, "For Clause:", SWT.FILL, SWT.TOP, true, false, 1, 1);
		createForClausePanel(forOptions);
		
		return content;
	}
	
	private void createStatisticOptionsPanel(Composite parent)
	{
		parent.setLayout(LayoutFactory.createGridLayout(1, 3, 8, 7, 7));
		parent.setLayoutData(new GridData(300, SWT.DEFAULT));
		
		btnCompute = createRadioButton(parent, "Compute statistics", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnEstimate = createRadioButton(parent, "Estimate statistics", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnDelete = createRadioButton(parent, "Delete statistics", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnCompute.setSelection(true);
	}
	
	private void createSampleOptionsPanel(Composite parent)
	{
		parent.setLayout(LayoutFactory.createGridLayout(2, 3, 8, 7, 7));
		parent.setLayoutData(new GridData(300, SWT.DEFAULT));

		spinner = new Spinner(parent, SWT.BORDER | SWT.RIGHT);
		spinner.setLayoutData(new GridData(40, SWT.DEFAULT));
		// Sample defaults to 33 with Percent selected, so choosing Estimate without further edits
		// gives "sample 33 percent".
		spinner.setSelection(33);
		
		Composite options = new Composite(parent, SWT.FLAT);
		options.setLayout(LayoutFactory.createGridLayout(2, 0, 8, 10, 0));
		
		btnRows = createRadioButton(options, "Rows", SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		btnPercent = createRadioButton(options, "Percent", SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		btnPercent.setSelection(true);

		enableSampleOptions();
		
		// Only Estimate needs a listener: SWT radio buttons sharing a parent also fire selection
		// on the button being deselected. Switching from Estimate to Compute or Delete therefore
		// reaches this listener with getSelection false, which disables the sample controls again.
		btnEstimate.addSelectionListener(new SelectionAdapter()
		{
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				enableSampleOptions();
			}
		});
	}
	
	private void enableSampleOptions()
	{
		Display display = getShell().getDisplay();
		boolean enabled = btnEstimate.getSelection();
		btnPercent.setEnabled(enabled);
		btnRows.setEnabled(enabled);
		spinner.setEnabled(enabled);
		// The spinner's background switches between the list and widget system colours together
		// with its enabled state.
		spinner.setBackground(display.getSystemColor(enabled ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND));
	}
	
	private void createForClausePanel(Composite parent)
	{
		parent.setLayout(LayoutFactory.createGridLayout(1, 3, 8, 7, 7));
		parent.setLayoutData(new GridData(300, SWT.DEFAULT));
		
		btnNone = createRadioButton(parent, "None", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnTable = createRadioButton(parent, "For table", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnAllColumns = createRadioButton(parent, "For all columns", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnAllIndexedColumns = createRadioButton(parent, "For all indexed columns", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnAllIndexes = createRadioButton(parent, "For all indexes", SWT.LEFT, SWT.TOP, false, false, 1, 1);
		btnNone.setSelection(true);

		// Deselection of Delete fires here too, so choosing Delete disables all five FOR options
		// and leaving it re-enables them. Either way every button is cleared first and None is
		// then forced on.
		btnDelete.addSelectionListener(new SelectionAdapter()
		{
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				boolean enabled = !btnDelete.getSelection();
				
				for (Button btn: new Button[]{btnNone, btnTable, btnAllColumns, btnAllIndexedColumns, btnAllIndexes})
				{
					btn.setEnabled(enabled);
					btn.setSelection(false);
				}

				btnNone.setSelection(true);
			}
		});
	}

	@Override
	protected void onInputChanged()
	{
		// With Estimate, Rows, a spinner value of 500 and For table, the text becomes "analyze " +
		// type + " {$name}\nestimate statistics sample 500 rows\nfor table". {$name} is left as a
		// literal placeholder.
		SqlSourceBuilder source = new SqlSourceBuilder(false);

		source.append("analyze ");
		source.append(type);
		source.append(" {$name}");

		if (btnCompute.getSelection())
			source.append("\ncompute statistics");
		else
		if (btnEstimate.getSelection())
		{
			source.append("\nestimate statistics sample ");
			source.append(spinner.getText());
			if (btnRows.getSelection())
				source.append(" rows");
			else
				source.append(" percent");
		}
		else
			source.append("\ndelete statistics");

		// None matches none of these branches, so it adds no FOR clause.
		if (btnTable.getSelection())
			source.append("\nfor table");
		else
		if (btnAllColumns.getSelection())
			source.append("\nfor all columns");
		else
		if (btnAllIndexedColumns.getSelection())
			source.append("\nfor all indexed columns");
		else
		if (btnAllIndexes.getSelection())
			source.append("\nfor all indexes");
		
		setSource(source.toString());
	}

	@Override
	protected void registerListener()
	{
		SelectionAdapter listener = new SelectionAdapter()
		{
			
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				onInputChanged();
			}
		};
		
		// btnNone gets no listener here; selecting it still deselects another FOR radio, whose
		// listener runs onInputChanged.
		for (Button button: new Button[] {btnAllColumns, btnAllIndexedColumns, btnAllIndexes, btnCompute, btnDelete, btnEstimate, btnPercent, btnRows, btnTable})
			button.addSelectionListener(listener);
		
		// A modify listener on the spinner rebuilds the source whenever its value changes, whether
		// typed or stepped.
		spinner.addModifyListener(new ModifyListener()
		{
			
			@Override
			public void modifyText(ModifyEvent e)
			{
				onInputChanged();
			}
		});
	}
}
