/*
 * Object viewer for a table, or for a synonym that resolves to one. It builds the script option
 * set and the detail tabs: columns, indexes, constraints, triggers, data, script, grants,
 * synonyms, stats and used-by. setInput sets which script options are available from the server
 * version and the metadata option, hands any navigation where clause to the data tab, and then
 * passes the table to the base class. getOutlineNodes builds a tree of the table's columns,
 * indexes, constraints and triggers under their tabs.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.navigation.IDBONavigationContext;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.widgets.Composite;

public class TableViewer extends AbstractObjectViewer {

	private IMTable table;
	private final ScriptViewer.OptionSet optionSet;

	public TableViewer(Composite parent) {
		super(parent);

		// Every option starts unselected; "metadata" is the only one whose state changes the
		// availability of others.
		SqlScriptOption[] options = {
				new SqlScriptOption("metadata", "Use DBMS_METADATA.GET_DDL", false),
				new SqlScriptOption("owner", "Show owner", false),
				new SqlScriptOption("storage", "Storage clauses", false),
				new SqlScriptOption("tablespace", "Tablespace", false),
				new SqlScriptOption("comment", "Table and column comments", false),
				new SqlScriptOption("index", "Indexes", false),
				new SqlScriptOption("constraints", "Constraints", false),
				new SqlScriptOption("grants", "Grants", false),
				new SqlScriptOption("synonyms", "Synonyms", false) };

		optionSet = new ScriptViewer.OptionSet(this, options);

		StackTabFolder tabFolder = getTabFolder();

		addDetailView(new TableColumnsViewer(tabFolder));
		addDetailView(new IndexesViewer(tabFolder));
		addDetailView(new ConstraintsViewer(tabFolder));
		addDetailView(new TriggersViewer(tabFolder));
		addDetailView(new QueryResultViewer(tabFolder, false));
		addDetailView(new ScriptViewer(tabFolder, optionSet) {

			@Override
			protected void onOptionChanched(String optionName) {
				// Any option change re-runs the availability rule, so it follows the metadata
				// checkbox.
				initOptionSet();
			}
		});
		addDetailView(new GrantsViewer(tabFolder));
		addDetailView(new SynonymsViewer(tabFolder));
		addDetailView(new TableStatsViewer(tabFolder));
		addDetailView(new UsedByViewer(tabFolder));
	}

	private void initOptionSet() {
		// When "metadata" is selected, tablespace, storage, constraints and owner are made
		// unavailable; when it is cleared they become available again.
		boolean enableMetadata = optionSet.getOption("metadata").isSelected();
		// options not applicable when DBMS_METADATA is used
		optionSet.getOption("tablespace").setAvailable(!enableMetadata);
		optionSet.getOption("storage").setAvailable(!enableMetadata);
		optionSet.getOption("constraints").setAvailable(!enableMetadata);
		optionSet.getOption("owner").setAvailable(!enableMetadata);
	}

	public void setInput(Object model) {
		// A synonym is replaced by the object it names, so a synonym of a table is shown as that
		// table.
		if (model instanceof MSynonym)
			model = ((MSynonym) model).getDBO(); // resolve synonym to its object

		if (model instanceof IMTable) {
			table = (IMTable) model;

			double version = table.getConnection().getSqlExecutor().getVersion();
			// DBMS_METADATA is only offered on servers of version 9.0 or later; initOptionSet then
			// reapplies the dependent availability.
			optionSet.getOption("metadata").setAvailable(version >= 9.0);
			initOptionSet();

			// pass the where clause of the navigation context to the data view
			if (getCurrentView() instanceof QueryResultViewer) {
				((QueryResultViewer) getCurrentView()).setInitialWhereClause(getInitialWhereClause(getContext()));
			}

			super.setInput(table);
		} else
			throw new IllegalArgumentException("dbo must be instance of IMTable");
	}

	private String getInitialWhereClause(IDBONavigationContext navContext) {
		// Only a QueryResultViewer context carries a where clause; any other context, including
		// null, gives null.
		if (navContext instanceof QueryResultViewer.Context) {
			return ((QueryResultViewer.Context) navContext).where;
		} else {
			return null;
		}
	}

	@Override
	public TreeNode[] getOutlineNodes() {
		if (table == null) {
			// With no input yet, the outline is empty.
			return new TreeNode[] {};
		}

		TreeNode tableN = new TreeNode(table);
		// Each group node holds its tab item, found by viewer class, and its children are the
		// matching model collection converted to nodes.
		TreeNode columnsN = new TreeNode(findTabItem(TableColumnsViewer.class));
		TreeNode indexesN = new TreeNode(findTabItem(IndexesViewer.class));
		TreeNode constraintsN = new TreeNode(findTabItem(ConstraintsViewer.class));
		TreeNode triggersN = new TreeNode(findTabItem(TriggersViewer.class));

		columnsN.setParent(tableN);
		columnsN.setChildren(convertCollectionToNodes(columnsN, table.getColumns()));
		indexesN.setParent(tableN);
		indexesN.setChildren(convertCollectionToNodes(indexesN, table.getIndexes()));
		constraintsN.setParent(tableN);
		constraintsN.setChildren(convertCollectionToNodes(constraintsN, table.getConstraints()));
		triggersN.setParent(tableN);
		triggersN.setChildren(convertCollectionToNodes(triggersN, table.getTriggers()));
		tableN.setChildren(new TreeNode[] { columnsN, indexesN, constraintsN, triggersN });

		return new TreeNode[] { tableN };
	}

}
