/*
 * Collection listener on connections: whenever a connection's state property changes and the
 * connection is then logged on, it opens what the open-after-connect preference asks for. That can
 * be the detail browser, an empty PL/SQL worksheet, or both.
 */
package com.raldaro.toadext.connections;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.model.events.ModelCollectionAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.prefs.ToadextPreferences;

import org.eclipse.jface.util.SafeRunnable;

class AfterConnectionLogonStrategy extends ModelCollectionAdapter<IMConnection>
{
	
	@Override
	protected void modelChanged(final IMConnection cn, ModelProperty property)
	{
		if (property == MConnection.IConnectionProperties.STATE && cn.isLoggedOn())
		{
			SafeRunnable.run(new SafeRunnable()
			{
				@Override
				public void run() throws Exception
				{
					String openAfterConnect = ToadextPreferences.instance.getOpenAfterConnect();
					// Any other preference value, including null, opens nothing. Both opens share
					// one SafeRunnable, so if the browser open throws, the worksheet is not
					// opened.
					if ("browser".equals(openAfterConnect) || "both".equals(openAfterConnect))
					{
						DetailBrowser.open(cn,true);
					}
					if ("worksheet".equals(openAfterConnect) || "both".equals(openAfterConnect))
					{
						ToadextEditorsPlugin.openSqlEditor(new PlSqlEditorInput(cn, ""));
					}
				}
			});
		}
	}
}
