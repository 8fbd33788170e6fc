/*
 * Object viewer for a synonym, with an info tab and a script tab; its script offers only the owner
 * option.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

/**
 * Synonym viewer. Shows synonym details and script.
 */
public class SynonymViewer extends AbstractObjectViewer
{
	public SynonymViewer(final Composite parent)
	{
		super(parent);
		
		// No grants or synonyms options are offered, so the script tab never adds those sections
		// for a synonym.
		SqlScriptOption[] options = new SqlScriptOption[]{
			new SqlScriptOption("owner", "Show owner", false),
		};

		StackTabFolder folder = getTabFolder();

		addDetailView(new SynonymDetailViewer(folder));
		addDetailView(new ScriptViewer(folder, new ScriptViewer.OptionSet(this, options)));
	}
}
