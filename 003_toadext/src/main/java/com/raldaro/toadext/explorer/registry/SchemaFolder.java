/*
 * A folder node that remembers the schema currently shown beneath it and offers a refresh action
 * for that schema.
 */
package com.raldaro.toadext.explorer.registry;

import com.raldaro.toadext.explorer.actions.RefreshSchemaAction;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.models.Folder;
import com.raldaro.toadext.models.IMSchema;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

public class SchemaFolder extends Folder {
	private IMSchema currentSchema = null;

	public SchemaFolder(IModel owner, String text, String icon, String id) {
		super(owner, text, icon, id);
	}

	/**
	 * Builds a new list on each call. It is empty while no schema has been set; otherwise it holds
	 * one RefreshSchemaAction bound to the schema that is current at call time.
	 */
	public List<Object> getActions(TreeViewer viewer) {
		List<Object> result = new ArrayList<Object>();
		
		if (currentSchema != null) {
			result.add(new RefreshSchemaAction(currentSchema));
		}
		
		return result;
	}
	
	public void setCurrentSchema(IMSchema currentSchema) {
		this.currentSchema = currentSchema;
	}
	
	public IMSchema getCurrentSchema() {
		return currentSchema;
	}

}
