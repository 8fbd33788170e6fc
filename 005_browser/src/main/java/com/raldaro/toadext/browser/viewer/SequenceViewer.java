/*
 * Object viewer for a sequence. It stacks five tabs: info, grants, synonyms, used-by and script.
 * Its script tab offers three options whose state is saved in the settings of this viewer class.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

/**
 * Viewer to display details of sequence.
 */
public class SequenceViewer extends AbstractObjectViewer
{
	public SequenceViewer(final Composite parent)
	{
		super(parent);
		
		// The "grants" and "synonyms" names match the options that ScriptViewer.getScript checks
		// before adding grants and synonyms.
		SqlScriptOption[] options = new SqlScriptOption[]{
			new SqlScriptOption("owner", "Show owner", false),
			new SqlScriptOption("grants", "Grants", false),
			new SqlScriptOption("synonyms", "Synonyms", false),
		};
		
		StackTabFolder folder = getTabFolder();
		addDetailView(new SequenceDetailViewer(folder));
		addDetailView(new GrantsViewer(folder));
		addDetailView(new SynonymsViewer(folder));
		addDetailView(new UsedByViewer(folder));
		addDetailView(new ScriptViewer(folder, new ScriptViewer.OptionSet(this, options)));
	}
	@Override
	public void setInput(Object input)
	{
		// A synonym is replaced by its target. Any input that is not then an IMSequence, including
		// null, is rejected with IllegalArgumentException before the superclass sees it.
		if(input instanceof MSynonym)
		{
			input = ((MSynonym)input).getDBO();
		}
		if(!(input instanceof IMSequence))
		{
			throw new IllegalArgumentException("dbo must be instance of IMSequence");
		}
		super.setInput(input);
	}
}
