/*
 * Shows the results of one PL/SQL profiler run in three linked panes: a table of profiled units
 * with their total time, a table of executed lines for the selected unit, and a read-only source
 * view. setInput stores an Input and hands it to the overview viewer, whose content provider runs
 * OVERVIEW and deletes the previous run's rows from the profiler tables. Selecting a unit writes
 * its unit number into the shared Input, loads its source and re-inputs the detail viewer, which
 * runs DETAIL with that number. Selecting a detail row highlights and reveals its source line, and
 * moving the caret in the source selects the matching detail row. Disposing the panes deletes the
 * current run's rows and frees the two colors.
 */
package com.raldaro.toadext.editors.sql;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ProfilerResultViewer extends Viewer {
	/**
	 * Sums TOTAL_TIME per unit name, owner and type for one run (the single bound parameter),
	 * leaving out the profiler package's own unit; NVL(MIN(UNIT_NUMBER),0) yields one unit number
	 * per group for the later DETAIL lookup.
	 */
	private static final String	OVERVIEW	= 
		"SELECT NVL(MIN(U.UNIT_NUMBER),0) UNIT_ID,U.UNIT_TYPE,U.UNIT_OWNER,U.UNIT_NAME,SUM(D.TOTAL_TIME) TOTAL_TIME\n" +
		"  FROM PLSQL_PROFILER_UNITS U, PLSQL_PROFILER_DATA D\n" +
		" WHERE U.RUNID = D.RUNID AND U.UNIT_NUMBER = D.UNIT_NUMBER AND U.RUNID = ? AND U.UNIT_NAME <> 'DBMS_PROFILER'\n" +
		" GROUP BY U.UNIT_NAME,U.UNIT_OWNER,U.UNIT_TYPE ORDER BY U.UNIT_NAME";
	/**
	 * Returns only lines executed at least once for one unit of one run; the parameters are bound
	 * as runId then unitId, and anonymous blocks are excluded, so selecting one gives an empty
	 * detail table.
	 */
	private static final String DETAIL = 
		"SELECT D.LINE# LINE,D.TOTAL_OCCUR,D.TOTAL_TIME,D.MIN_TIME,D.MAX_TIME\n" +
		"  FROM PLSQL_PROFILER_DATA D, PLSQL_PROFILER_UNITS U\n" +
		" WHERE D.RUNID = U.RUNID AND D.UNIT_NUMBER = U.UNIT_NUMBER AND D.RUNID = ? AND U.UNIT_NUMBER = ?\n" +
		"   AND UNIT_TYPE <> 'ANONYMOUS BLOCK' AND D.TOTAL_OCCUR > 0\n" +
		" ORDER BY U.UNIT_NUMBER,U.UNIT_NAME,U.UNIT_OWNER,D.LINE#";
	private static final Format	FORMAT	= new DecimalFormat("#0.00");
	/**
	 * Raw time values are divided by 10^9 with two decimals rounded up, e.g. 1,234,000,000 becomes
	 * 1.24.
	 */
	private static final BigDecimal DIVISOR	= new BigDecimal(1000000000);
	
	private final Composite		content;
	private final TableViewer	overviewViewer;
	private final TableViewer	detailViewer;
	private final PlSqlSourceViewer	sourceViewer;
	private final Color			profiledLineBackgroundColor;
	private final Color			currentLineBackgroundColor;
	
	/**
	 * Same object the overview and detail viewers receive; its unitId is rewritten by overview
	 * selection and read by the detail content provider.
	 */
	private Input				input;
	/**
	 * Set while columns are resized so the overview table's resize listener does not call
	 * packTableColumns again from inside itself.
	 */
	private boolean				packInProgress;
	
	/**
	 * Builds a horizontal sash with the two tables stacked on the left and the source on the
	 * right; listeners created here refer to sourceViewer and the colors, which are assigned
	 * further down, so no event must reach them before the constructor ends.
	 */
	public ProfilerResultViewer(final Composite parent) {
		content = new Composite(parent, SWT.FLAT);
		content.setLayout(LayoutFactory.createGridLayout(1, 3, 3, 2, 2));
		final SashForm sash = new SashForm(content, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final SashForm tableSash = new SashForm(sash, SWT.VERTICAL);
		

		final Table table = new Table(tableSash, SWT.FULL_SELECTION);
		overviewViewer = new TableViewer(table);
		overviewViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.LEFT).setText("Unit");
		new TableColumn(table, SWT.RIGHT).setText("Total time");
		overviewViewer.setLabelProvider(new SimpleTableLabelProvider() {
			public String getColumnText(final Object element, final int columnIndex) {
				final OverviewItem item = (OverviewItem)element;
				return columnIndex == 0 ? item.name : FORMAT.format(item.totalTime);
			}
			public Image getColumnImage(final Object element, final int columnIndex) {
				final OverviewItem item = (OverviewItem)element;
				return columnIndex == 0 ? item.icon : null;
			}
		});
		overviewViewer.setContentProvider(new SimpleTableContentProvider() {
			// Rebuilt on every input change; getElements ignores its argument, which lets other
			// code call it with null.
			private OverviewItem[] items;
			public Object[] getElements(final Object inputElement) {
				return items;
			}

			// The old input's run rows are deleted before the new run is queried; a null dataset
			// or non-Input value leaves an empty array rather than null.
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
				final List list = new ArrayList();
				if (oldInput != null) {
					deleteProfilerRun((Input)oldInput);
				}
				if (newInput instanceof Input) {
					final IMConnection cn = ((Input)newInput).cn;
					final IMSchema currentSchema = cn.getCurrentSchema();
					final ISqlExecutor userSqlExecutor = cn.getUserSqlExecutor();
					final int runId = ((Input)newInput).runId;
					final IDataset dataset = SqlRunnable.fetch(userSqlExecutor, new SqlCommand(OVERVIEW, new Object[]{runId}));
					if (dataset != null) {
						while(dataset.next()) {
							// The model is null when the owner schema or the object is not found.
							final INamedModel model = getModel(cn, dataset.getString("UNIT_TYPE"), dataset.getString("UNIT_NAME"), dataset.getString("UNIT_OWNER"));
							final Image icon = getIcon(model, dataset.getString("UNIT_TYPE"));
							final String unitName = getUnitName(currentSchema, dataset.getString("UNIT_TYPE"), dataset.getString("UNIT_NAME"), dataset.getString("UNIT_OWNER"));
							final BigDecimal totalTime = (BigDecimal)dataset.get("TOTAL_TIME");
							final int unitId = dataset.getInt("UNIT_ID");
							list.add(new OverviewItem(model, icon, unitName, totalTime, unitId));
						}
					}
				}
				items = (OverviewItem[])list.toArray(new OverviewItem[list.size()]);
			}

			// Bodies are looked up through their package or type; any other type goes to the
			// schema's object map with " SPEC" removed, e.g. "PACKAGE SPEC" becomes "PACKAGE".
			private INamedModel getModel(final IMConnection connection, final String unitType, final String unitName, final String owner) {
				final IMSchema schema = connection.getSchema(owner);
				if (schema == null) {
					return null;
				}
				if ("PACKAGE BODY".equals(unitType)) {
					IMPackage imp = schema.getPackage(unitName);
					return imp == null ? null : imp.getBody();
				} else if ("TYPE BODY".equals(unitType)) {
					IMType type = schema.getType(unitName);
					return type == null ? null : type.getBody();
				} else {
					return schema.getObjectMap().get(unitName, unitType.replace(" SPEC", ""));
				}
			}

			// Anonymous blocks have no model, so they get a fixed block icon.
			private Image getIcon(final IModel model, final String unitType) {
				if ("ANONYMOUS BLOCK".equals(unitType)) {
					return IconFactory.getImage("plsql-block");
				} else {
					return IconFactory.get(model);
				}
			}

			// Units owned by the current schema, and all anonymous blocks, show the bare name;
			// e.g. PKG owned by HR while SCOTT is current shows "PKG [HR]".
			private String getUnitName(final IMSchema schema, final String unitType, final String unitName, final String owner) {
				if (unitType.startsWith("ANONYMOUS") || schema.getName().equals(owner)) {
					return unitName;
				} else {
					return unitName + " [" + owner + "]";
				}
			}
		});
		
		// unitId is reset to 0 first, and only a compilable model sets it and the source text, so
		// other units show empty source and detail queried with 0.
		overviewViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				final Input input = getInput();
				String sourceText = "";
				input.unitId = 0;
				if (!selection.isEmpty()) {
					final OverviewItem firstElement = (OverviewItem)selection.getFirstElement();
					final IModel model = firstElement.model;
					if (model instanceof ICompilableDBO) {
						sourceText = ((ICompilableDBO)model).getSource();
						input.unitId = firstElement.unitId;
					}
				}
				sourceViewer.setText(sourceText);
				sourceViewer.setTopIndex(0);
				// ContentViewer.setInput calls inputChanged even when the same Input object is
				// passed again, so the detail query reruns with the new unitId.
				detailViewer.setInput(input);
				packTableColumns();
				final Table table = detailViewer.getTable();
				if (table.getItemCount() > 0) {
					// Selecting the first row fires the detail selection listener, which
					// highlights the profiled lines and reveals that row's line.
					detailViewer.setSelection(new StructuredSelection(table.getItem(0).getData()));
				}
			}
		});
		
		final Table detailTable = new Table(tableSash, SWT.FULL_SELECTION | SWT.V_SCROLL);
		detailViewer = new TableViewer(detailTable);
		detailViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailTable.setHeaderVisible(true);
		// When the table gets focus with nothing selected, row 0 is selected at widget level,
		// which does not go through the viewer's selection listeners.
		detailTable.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if (detailTable.getSelectionIndex() == -1) {
					detailTable.setSelection(0);
				}
			}
		});
		// Column 0 has no header and cannot be resized; the label provider returns null for it and
		// the data lives in columns 1 to 5.
		new TableColumn(detailTable, SWT.RIGHT).setResizable(false);
		new TableColumn(detailTable, SWT.RIGHT).setText("Line");
		new TableColumn(detailTable, SWT.RIGHT).setText("Count");
		new TableColumn(detailTable, SWT.RIGHT).setText("Total time");
		new TableColumn(detailTable, SWT.RIGHT).setText("Min time");
		new TableColumn(detailTable, SWT.RIGHT).setText("Max time");
		detailViewer.setLabelProvider(new SimpleTableLabelProvider() {
			public String getColumnText(final Object element, final int columnIndex) {
				final DetailItem item = (DetailItem)element;
				if (columnIndex == 1) {
					return Integer.toString(item.line);
				} else if (columnIndex == 2) {
					return Integer.toString(item.occur);
				} else if (columnIndex == 3) {
					return FORMAT.format(item.totalTime);
				} else if (columnIndex == 4) {
					return FORMAT.format(item.minTime);
				} else if (columnIndex == 5) {
					return FORMAT.format(item.maxTime);
				}
				return null;
			}
		});
		detailViewer.setContentProvider(new SimpleTableContentProvider() {
			private DetailItem[] items;
			public Object[] getElements(final Object inputElement) {
				return items;
			}

			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
				final List list = new ArrayList();
				if (newInput instanceof ProfilerResultViewer.Input) {
					final ISqlExecutor userSqlExecutor = ((Input)newInput).cn.getUserSqlExecutor();
					final int runId = ((Input)newInput).runId;
					final int unitId = ((Input)newInput).unitId;
					final IDataset dataset = SqlRunnable.fetch(userSqlExecutor, new SqlCommand(DETAIL, new Object[]{runId, unitId}));
					if (dataset != null) {
						while(dataset.next()) {
							final int line = dataset.getInt("LINE");
							final int occur = dataset.getInt("TOTAL_OCCUR");
							final BigDecimal totalTime = (BigDecimal)dataset.get("TOTAL_TIME");
							final BigDecimal maxTime = (BigDecimal)dataset.get("MAX_TIME");
							final BigDecimal minTime = (BigDecimal)dataset.get("MIN_TIME");
							list.add(new DetailItem(line, occur, totalTime, minTime, maxTime));
						}
					}
				}
				items = (DetailItem[])list.toArray(new DetailItem[list.size()]);
			}
		});
		// LINE is 1-based while document and StyledText lines are 0-based, hence item.line - 1
		// throughout.
		detailViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if (!selection.isEmpty()) {
					final DetailItem item = (DetailItem)selection.getFirstElement();
					final StyledText textWidget = sourceViewer.getTextWidget();
					// getLineInformation throws BadLocationException for a line beyond the
					// document, e.g. when the source is empty; SafeRunnable reports it instead of
					// stopping the handler.
					SafeRunnable.run(new SafeRunnable() {
						public void run() throws Exception {
							final IRegion lineInformation = sourceViewer.getDocument().getLineInformation(item.line - 1);
							sourceViewer.revealRange(lineInformation.getOffset(), lineInformation.getLength());
						}
					});
					// All profiled lines are painted first so the current line's color, set next,
					// overrides its profiled color.
					highlightProfiledLines(textWidget);
					textWidget.setLineBackground(item.line - 1, 1, currentLineBackgroundColor);
				}
			}

			private void highlightProfiledLines(final StyledText text) {
				// Passing null works because the detail content provider ignores its argument and
				// returns its cached rows.
				for (Object element : ((IStructuredContentProvider)detailViewer.getContentProvider()).getElements(null)) {
					final DetailItem item = (DetailItem)element;
					text.setLineBackground(item.line - 1, 1, profiledLineBackgroundColor);
				}
				text.redraw();
			}
		});

		sourceViewer = new PlSqlSourceViewer(sash, true, false, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY, null);
		// Selects the detail row matching the caret line in the source
		final Listener listener = new Listener() {
			public void handleEvent(final Event event) {
				final StyledText widget = (StyledText)event.widget;
				// The caret line is converted to 1-based to compare with LINE; when no row
				// matches, the detail selection is left unchanged.
				final int caretLine = widget.getLineAtOffset(widget.getCaretOffset()) + 1;
				for (final Object element : ((IStructuredContentProvider)detailViewer.getContentProvider()).getElements(null)) {
					if (((DetailItem)element).line == caretLine) {
						detailViewer.setSelection(new StructuredSelection(element));
						detailViewer.reveal(element);
						return;
					}
				}
			}
		};
		sourceViewer.getTextWidget().addListener(SWT.KeyDown, listener);
		sourceViewer.getTextWidget().addListener(SWT.MouseDown, listener);
		
		// The run is deleted here as well as on input change, so the last shown run is removed
		// when the panes close; the colors belong to this viewer and are disposed with it.
		sash.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				final Input input = getInput();
				if (input != null) {
					deleteProfilerRun(input);
				}
				profiledLineBackgroundColor.dispose();
				currentLineBackgroundColor.dispose();
			}
		});

		// Source pane gets 60 percent of the width, and the detail table 60 percent of the table
		// column.
		sash.setWeights(new int[]{40, 60});
		tableSash.setWeights(new int[]{40, 60});
		// Resizing the overview table re-spreads both tables' columns; the flag stops the widths
		// set during packing from starting another pack.
		table.addControlListener(new ControlAdapter() {
			public void controlResized(final ControlEvent e) {
				if (!packInProgress) {
					packTableColumns();
				}
			}
		});
		// Pale yellow marks executed lines and pale green the selected line.
		profiledLineBackgroundColor = new Color(content.getDisplay(), 255, 245, 210);
		currentLineBackgroundColor = new Color(content.getDisplay(), 210, 255, 210);
	}


	/**
	 * runId 0 counts as no run; the data and unit rows are deleted before the run row itself, all
	 * as one script on the user executor.
	 */
	private void deleteProfilerRun(final Input input) {
		if (input.runId == 0) {
			return;
		}
		final SqlScript script = new SqlScript();
		Object[] params = new Object[]{input.runId};
		script.append(new SqlCommand("DELETE PLSQL_PROFILER_DATA WHERE RUNID=?", params));
		script.append(new SqlCommand("DELETE PLSQL_PROFILER_UNITS WHERE RUNID=?", params));
		script.append(new SqlCommand("DELETE PLSQL_PROFILER_RUNS WHERE RUNID=?", params));
		SqlRunnable.run(input.cn.getUserSqlExecutor(), script);
	}


	public Control getControl() {
		return content;
	}
	
	public Input getInput() {
		return input;
	}

	/**
	 * No selection is exposed to clients, and setSelection below ignores its arguments.
	 */
	public ISelection getSelection() {
		return null;
	}

	public void refresh() {
		
	}

	/**
	 * Anything but an Input, null included, is rejected; after loading, the first unit is
	 * selected, and StructuredViewer.setSelection also fires post-selection listeners, which fills
	 * the source and detail panes.
	 */
	public void setInput(final Object newInput) {
		if (!(newInput instanceof Input)) {
			throw new IllegalArgumentException("Input must instance of " + Input.class.getName());
		}
		// Stored before the overview is re-inputted so listeners calling getInput see the new run.
		this.input = (Input)newInput;
		overviewViewer.setInput(newInput);
		final Table table = overviewViewer.getTable();
		packTableColumns();
		if (table.getItemCount() > 0) {
			overviewViewer.setSelection(new StructuredSelection(table.getItem(0).getData()));
		}
	}

	/**
	 * Redraw is turned off on the shared table sash while both tables are resized, and the flag is
	 * cleared only after the widths are final.
	 */
	private void packTableColumns() {
		final Control parent = detailViewer.getTable().getParent();
		packInProgress = true;
		parent.setRedraw(false);
		packOverviewTable();
		packDetailTable();
		parent.setRedraw(true);
		packInProgress = false;
	}

	/**
	 * Packs every column, then, if they fit within the overview table's width minus a visible
	 * scroll bar, widens the three time columns to fill it. E.g. width 401, line and count columns
	 * 100 together, 6 columns: w = 301 / 3 = 100, and the remainder 1 goes to the last column.
	 */
	private void packDetailTable() {
		final Table table = detailViewer.getTable();
		final int columnCount = table.getColumnCount(); 
		ViewerUtil.packAllColumns(table, 0);
		final ScrollBar vbar = table.getVerticalBar();
		final int parentWidth = overviewViewer.getTable().getSize().x - (vbar.isVisible() ? vbar.getSize().x : 0);
		if (getTotalColumnsWith(table) < parentWidth) {
			// spread the remaining width over the time columns
			final int lineCol = table.getColumn(1).getWidth() + table.getColumn(2).getWidth();
			final int w = (parentWidth - lineCol) / (columnCount - 3);
			for (int i = 3; i < columnCount; ++i) {
				table.getColumn(i).setWidth(w);
			}
			final int rx = parentWidth - lineCol - w * (columnCount - 3);
			TableColumn lastColumn = table.getColumn(columnCount - 1);
			lastColumn.setWidth(lastColumn.getWidth() + rx);
		}
	}

	/**
	 * Sum of all column widths, including the hidden-header column 0.
	 */
	private int getTotalColumnsWith(final Table table) {
		int result = 0;
		for (int i = 0; i < table.getColumnCount(); ++i) {
			result += table.getColumn(i).getWidth();
		}
		return result;
	}

	/**
	 * The time column takes its packed width and the name column takes the rest of the client
	 * area.
	 */
	private void packOverviewTable() {
		final Table table = overviewViewer.getTable();
		table.getColumn(1).pack();
		table.getColumn(0).setWidth(table.getClientArea().width - table.getColumn(1).getWidth());
	}

	public void setSelection(final ISelection selection, final boolean reveal) {
		
	}

	/**
	 * One DETAIL row with its three times already scaled by DIVISOR; a null time makes the
	 * constructor throw NullPointerException.
	 */
	private static class DetailItem {
		private final int line;
		private final int occur;
		private final BigDecimal totalTime;
		private final BigDecimal minTime;
		private final BigDecimal maxTime;

		DetailItem(final int line, final int occur, final BigDecimal totalTime, final BigDecimal minTime, final BigDecimal maxTime) {
			this.line = line;
			this.occur = occur;
			this.totalTime = totalTime.divide(DIVISOR, 2, BigDecimal.ROUND_UP);
			this.minTime = minTime.divide(DIVISOR, 2, BigDecimal.ROUND_UP);
			this.maxTime = maxTime.divide(DIVISOR, 2, BigDecimal.ROUND_UP);
		}
	}

	/**
	 * One OVERVIEW row; model may be null, and unitId is what the DETAIL query is filtered on.
	 */
	private static class OverviewItem {
		final IModel model;
		final Image icon;
		final String name;
		final BigDecimal totalTime;
		final int unitId;
		
		OverviewItem(final IModel model, final Image icon, final String name, final BigDecimal totalTime, final int unitId) {
			this.model = model;
			this.icon = icon;
			this.name = name;
			this.totalTime = totalTime.divide(DIVISOR, 2, BigDecimal.ROUND_UP);
			this.unitId = unitId;
		}
	}

	/**
	 * runId and connection are fixed per run; unitId starts at 0 and follows the overview
	 * selection.
	 */
	public static class Input {
		final int runId;
		final IMConnection cn;
		int	unitId;
		
		public Input(final int runId, final IMConnection cn) {
			this.runId = runId;
			this.cn = cn;
		}
	}
}
