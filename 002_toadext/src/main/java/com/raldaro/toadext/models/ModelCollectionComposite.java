/*
 * Read-only view that joins several model collections in their iteration order. Each lookup and
 * size walks the member collections on every call, and getModels builds a new joined list each
 * time. put, remove, clear and setResolver throw. Listener, event and reload settings go to every
 * member, so listeners receive each member's own events.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.model.events.IModelCollectionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModelCollectionComposite<M extends IModel> implements IModelCollection<M> {
	
	private final Iterable<IModelCollection<M>> collections;
	private final Class<M> modelClass;
	
	public ModelCollectionComposite(Iterable<IModelCollection<M>> collections, Class<M> modelClass) {
		super();
		this.collections = collections;
		this.modelClass = modelClass;
	}
	
	public Class<M> getModelClass() {
		return this.modelClass;
	}
	
	public M get(String name) {
		for(IModelCollection<M> collection : collections) {
			// The first collection holding the name wins; later models with the same name can't be
			// reached by name but still appear in getModels.
			M r = collection.get(name);
			if(r != null) {
				return r;
			}
		}
		return null;
	}
	
	public M get(int i) {
		// Indexes the joined list: with members of sizes 3 and 2, index 4 is the second model of
		// the second collection.
		return getModels().get(i);
	}
	
	public Iterator<M> iterator() {
		return getModels().iterator();
	}
	
	public List<M> getModels() {
		final List<M> models = new ArrayList<M>();
		for(IModelCollection<M> collection : collections) {
			// Reading each member's models may start that member's deferred load.
			models.addAll(collection.getModels());
		}
		return models;
	}
	
	public Object[] toArray() {
		return getModels().toArray();
	}
	
	public int size() {
		int size = 0;
		for(IModelCollection<M> collection : collections) {
			size += collection.size();
		}
		return size;
	}
	
	public void put(M model) {
		throw new UnsupportedOperationException("put(...) is not supported by ModelCollectionComposite");
	}
	
	public void remove(M model) {
		throw new UnsupportedOperationException("remove(...) is not supported by ModelCollectionComposite");
	}
	
	public void clear() {
		throw new UnsupportedOperationException("clear(...) is not supported by ModelCollectionComposite");
	}
	
	public void setFireEvents(boolean fireEvents) {
		for(IModelCollection<M> collection : collections) {
			collection.setFireEvents(fireEvents);
		}
	}
	
	public void reload(boolean force) {
		for(IModelCollection<M> collection : collections) {
			collection.reload(force);
		}
	}
	
	public void addListener(IModelCollectionListener<M> listener) {
		for(IModelCollection<M> collection : collections) {
			collection.addListener(listener);
		}
	}
	
	public void removeListener(IModelCollectionListener<M> listener) {
		for(IModelCollection<M> collection : collections) {
			collection.removeListener(listener);
		}
	}
	
	public void setResolver(IModelResolver<M> resolver) {
		throw new UnsupportedOperationException("setResolver is not supported by ModelCollectionComposite");
	}
	
	public IModelResolver<M> getResolver() {
		return null;
	}
	
	/**
	 * Reports true whether or not the members have loaded.
	 */
	public final boolean isResolved() {
		return true;
	}
}
