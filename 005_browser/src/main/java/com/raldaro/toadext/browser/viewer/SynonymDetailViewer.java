/*
 * Info tab for a synonym. It shows a one-row table of the synonym's target name, target owner,
 * target type, synonym owner and database link. A toolbar action opens the target object in the
 * detail browser. Each setInput passes the synonym to that action, which takes its icon, label and
 * enabled state from the resolved target, and then the toolbar is refreshed.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.sql.dataset.LocalDataset;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.ui.actions.ToadextAction;

import java.sql.Types;

import org.eclipse.swt.widgets.Composite;

public class SynonymDetailViewer extends AbstractStatsViewer<MSynonym>
{
	private final OpenTargetAction openTargetAction = new OpenTargetAction(); 
	
	public SynonymDetailViewer(final Composite parent)
	{
		super(parent);
		addAction(openTargetAction);
	}
	
	@Override
	public String getTitle()
	{
		return "Info";
	}
	
	@Override
	public void setInput(Object input)
	{
		super.setInput(input);
		// The input must be an MSynonym; the action is updated before the toolbar so the toolbar
		// shows its new state.
		openTargetAction.setSynonym((MSynonym)input);
		updateToolBar();
	}
	
	@Override
	protected IDataset createDataset(final MSynonym synonym)
	{
		final IDataset dataset = new LocalDataset();
    	dataset.addColumn("OBJECT_NAME", Types.VARCHAR, 255, 0, true);
    	dataset.addColumn("OBJECT_OWNER", Types.VARCHAR, 255, 0, true);
    	dataset.addColumn("OBJECT_TYPE", Types.VARCHAR, 255, 0, true);
    	dataset.addColumn("SYNONYM_OWNER", Types.VARCHAR, 255, 0, true);
    	dataset.addColumn("DATABASE_LINK", Types.VARCHAR, 255, 0, true);
    	// An unresolved target shows type "<unknown>", and a synonym with no database link shows
    	// an empty string.
    	dataset.append(new Object[]{
    		synonym.getObjectName(), 
    		synonym.getObjectOwner(), 
    		synonym.getDBO() == null ? "<unknown>" : synonym.getDBO().getType(),
    		synonym.getOwnerName(),
    		synonym.getDatabaseLink() == null ? "" : synonym.getDatabaseLink().getName()});
    	return dataset;
	}
	
	private static class OpenTargetAction extends ToadextAction
	{
		private AbstractDBO dbo;
		
		@Override
		protected void execute() throws Exception
		{
			// Opens the resolved target in the detail browser.
			DetailBrowser.show(dbo, true);
		}
		
		void setSynonym(final MSynonym synonym)
		{
			// The target is resolved once here and reused by execute.
			dbo = synonym.getDBO(); 
			if(dbo != null)
			{
				// The icon name is the image name up to its first dot; for example, "x.png" gives
				// "x".
				String name = IconFactory.getImageName(dbo).split("\\.")[0];
				setDisabledImageDescriptor(ToadextUiPlugin.getIcon(name, false));
				setImageDescriptor(ToadextUiPlugin.getIcon(name, true));
				setText("Show " + dbo.getType().getDisplayName() + " " + dbo.getName());
				setToolTipText(getText());
				setEnabled(true);
			}
			else
			{
				// With no resolved target, the action shows the "empty" icon and no text, and is
				// disabled.
				setDisabledImageDescriptor(ToadextUiPlugin.getIcon("empty", true));
				setImageDescriptor(ToadextUiPlugin.getIcon("empty", true));
				setText("");
				setToolTipText(getText());
				setEnabled(false);
			}
		}
		
	}
}
