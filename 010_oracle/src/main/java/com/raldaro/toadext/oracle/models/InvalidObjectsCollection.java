/*
 * Collection of compilable database objects that holds only invalid ones. put ignores valid
 * objects, and a change that makes a held object valid removes it instead of passing the change
 * on.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.ModelCollection;

public class InvalidObjectsCollection extends ModelCollection<ICompilableDBO> {

	public InvalidObjectsCollection(IModelResolver<ICompilableDBO> resolver) {
		super(resolver, ICompilableDBO.class);
	}

	@Override
	public void put(ICompilableDBO newModel) {
		if (!newModel.isValid()) {
			super.put(newModel);
		}
	}

	@Override
	protected void onModelChanged(ICompilableDBO model, ModelProperty property) {
		if (model.isValid()) {
			// objects that became valid leave the collection
			remove(model);
		} else {
			super.onModelChanged(model, property);
		}
	}
}
