/*
 * A plain JFace action built for one schema. A run reloads each of that schema's model
 * collections, asks the connection to resolve each one asynchronously, then registers the schema
 * with addLoadedSchema. A null schema disables the action and makes run do nothing.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class RefreshSchemaAction extends Action {
	private final IMSchema schema;

	public RefreshSchemaAction(IMSchema schema) {
		this.schema = schema;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		if (schema != null) {
			final IMConnection connection = schema.getConnection();
			// For each collection, reload(false) runs before it is handed to
			// asyncResolveCollection.
			for (IModelCollection<?> collection : schema.getModelCollections()) {
				collection.reload(false);
				connection.asyncResolveCollection(collection);
			}
			connection.addLoadedSchema(schema);
		}
	}

	public boolean isEnabled() {
		return schema != null;
	}

	public String getText() {
		return "Refresh";
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.createFromImage(IconFactory.getImage("refresh"));
	}
}
