/*
 * Abstract editor input that keeps one required database connection and takes both its name and
 * its tooltip from that connection's display name. It offers no adapter, no persistable element
 * and a placeholder icon, reports exists() as false, and leaves equality to each subclass.
 */
package com.raldaro.toadext.editors.inputs;

import com.raldaro.toadext.models.IMConnection;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

/** Base implementation of<code> IConnectionEditorInput</code>. */
public abstract class ConnectionEditorInput implements IConnectionEditorInput {
	
	private IMConnection cn;

	public ConnectionEditorInput(IMConnection connection) {
		setConnection(connection);
	}

	@Override
	public IMConnection getConnection() {
		return cn;
	}

	@Override
	public void setConnection(IMConnection cn) {
		// The constructor also goes through this check, so the field is never null and getName and
		// getToolTipText can use it without a guard.
		if (cn == null) {
			throw new IllegalArgumentException("Connection can not be null");
		}
		this.cn = cn;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class c) {
		return null;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.getMissingImageDescriptor();
	}

	@Override
	public String getName() {
		return cn.getDisplayName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return cn.getDisplayName();
	}

	@Override
	public abstract boolean equals(Object obj);
}
