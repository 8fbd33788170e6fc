/*
 * A folder node with no owner model whose title, icon key and id come from a category's folder
 * element, and which gets its models through the collection getter given at construction.
 */
package com.raldaro.toadext.explorer.registry;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.Folder;
import com.raldaro.toadext.models.ICollectionGetter;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;

public class CategoryFolder extends Folder {
	private final ICollectionGetter<?> getter;

	public CategoryFolder(String text, String icon, String id, ICollectionGetter<?> getter) {
		super(null, text, icon, id);
		this.getter = getter;
	}

	@SuppressWarnings("unchecked")
	public <M extends INamedModel> IModelCollection<M> getModelCollection(IMSchema mSchema) {
		// Needs a non-null getter. The cast is unchecked, so M is whatever element type the caller
		// assumes.
		return (IModelCollection<M>) getter.getCollection(mSchema);
	}
}
