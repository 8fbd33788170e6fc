/*
 * Displays a database view, or a synonym pointing at one, as a set of detail tabs: columns, a
 * generated CREATE script, query results, grants, synonyms, dependencies in both directions, and
 * triggers. The script options are built once and shared with the script tab, and changing any
 * option re-runs initOptionSet to enable or disable the options that depend on "create".
 * getOutlineNodes builds a tree from the current view's columns and triggers.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.widgets.Composite;

public class ViewViewer extends AbstractObjectViewer
{
	private IMView view;
	private final ScriptViewer.OptionSet optionSet;

	public ViewViewer(Composite parent)
	{
		super(parent);

		StackTabFolder tabFolder = getTabFolder();
		{
			// Only "create" starts selected. The ids must match the strings looked up in
			// initOptionSet.
			SqlScriptOption[] options = { new SqlScriptOption("create", "Make CREATE statement", true),
					new SqlScriptOption("owner", "Show owner", false), 
					new SqlScriptOption("force", "Use FORCE keyword", false),
					new SqlScriptOption("grants", "Grants", false),
					new SqlScriptOption("columns", "Include columns", false),
					new SqlScriptOption("synonyms", "Synonyms", false)};
			
			optionSet = new ScriptViewer.OptionSet(this, options);
		}

		addDetailView(new ViewColumnsViewer(tabFolder));

		addDetailView(new ScriptViewer(tabFolder, optionSet)
		{
			@Override
			protected void onOptionChanched(String optionId)
			{
				ViewViewer.this.initOptionSet();
			}
		});

		addDetailView(new QueryResultViewer(tabFolder, true));
		addDetailView(new GrantsViewer(tabFolder));
		addDetailView(new SynonymsViewer(tabFolder));
		addDetailView(new UsesViewer(tabFolder));
		addDetailView(new UsedByViewer(tabFolder));
		addDetailView(new TriggersViewer(tabFolder));
	}

	private void initOptionSet()
	{
		// Example: turning "create" off makes owner, force and columns unavailable, while grants
		// and synonyms stay available either way.
		boolean enabled = optionSet.getOption("create").isSelected();
		optionSet.getOption("owner").setAvailable(enabled);
		optionSet.getOption("force").setAvailable(enabled);
		optionSet.getOption("columns").setAvailable(enabled);
	}

	public void setInput(Object dbo)
	{
		// A synonym is replaced by its target. A null input, or a target that is not a view, fails
		// the instanceof check and throws.
		if (dbo instanceof MSynonym)
			dbo = ((MSynonym)dbo).getDBO();
		
		if (!(dbo instanceof IMView))
			throw new IllegalArgumentException("dbo must be instance of MView");
		view = (IMView) dbo;
		super.setInput(view);
	}

	public TreeNode[] getOutlineNodes()
	{
		// With no input set, the outline is empty.
		if (view == null)
			return new TreeNode[0];
		// The single root node for the view has two children, the Columns tab and the Triggers
		// tab, and each child holds one node per column or per trigger.
		TreeNode root = new TreeNode(view);
		TreeNode cols = new TreeNode(findTabItem(ViewColumnsViewer.class));
		TreeNode trig = new TreeNode(findTabItem(TriggersViewer.class));

		cols.setParent(root);
		cols.setChildren(convertCollectionToNodes(cols, view.getColumns()));
		trig.setParent(root);
		trig.setChildren(convertCollectionToNodes(trig, view.getTriggers()));

		root.setChildren(new TreeNode[] { cols, trig });
		return new TreeNode[] { root };
	}
}
