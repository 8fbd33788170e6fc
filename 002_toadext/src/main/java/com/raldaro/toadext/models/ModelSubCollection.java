/*
 * Filtered live view over a master collection. Reads go to the master and keep only the models the
 * filter accepts, so the view holds no copy and needs no load of its own. Master events are sent
 * on again with this view as their source. Writes pass to the master, and removal is limited to
 * matching models.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelCollectionEvent;
import com.raldaro.toadext.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ModelSubCollection<M extends IModel> implements IModelCollection<M> {

	private final IModelFilter<M> filter;
	private final IModelCollection<M> collection;
	private final ListenerList<IModelCollectionListener<M>> listeners = new ListenerList<IModelCollectionListener<M>>();
	private boolean fireEvents = true;
	
	public ModelSubCollection(IModelCollection<M> collection, IModelFilter<M> filter) {
		this.collection = collection;
		this.filter = filter;
		
		// Registered once for each view; it wraps every master event anew with this view as the
		// source and sends it through fireEvent's filter.
		collection.addListener(new IModelCollectionListener<M>(){
			public void handleEvent(ModelCollectionEvent<M> e) {
				fireEvent(new ModelCollectionEvent<M>(ModelSubCollection.this, e.type, e.model, e.property));
			}
		});
	}
	
	public final IModelCollection<M> getMasterCollection() {
		return collection;
	}
	
	public void remove(M model) {
		if(filter.matches(model)) {
			// Models outside the filter are left in the master.
			collection.remove(model);
		}
	}

	public List<M> getModels() {
		final List<M> matching = new ArrayList<M>();
		for(M model : collection.getModels()) {
			if(filter.matches(model)) {
				matching.add(model);
			}
		}
		return Collections.<M>unmodifiableList(matching);
	}

	public void put(M model) {
		// No filter check is made: a model that does not match is stored in the master but stays
		// hidden from this view.
		collection.put(model);
	}

	public void reload(boolean b) {
		this.collection.reload(b);
	}
	
	@SuppressWarnings("unchecked")
	public void clear() {
		// Walks all the master's models, but remove skips those that don't match, so only this
		// view's models leave the master.
		for(Object m : this.collection.toArray()) {
			this.remove((M)m);
		}
	}

	public M get(String name) {
		final M r = collection.get(name);
		// A model the filter rejects is reported as absent, as if the name were missing.
		return r==null ? null : filter.matches(r) ? r : null;
	}

	public M get(int i) {
		return getModels().get(i);
	}

	public Iterator<M> iterator() {
		return getModels().iterator();
	}

	public void setFireEvents(boolean fireEvents) {
		// Mutes only this view's forwarding; the master goes on sending events.
		this.fireEvents = fireEvents;
	}

	public int size() {
		return getModels().size();
	}

	public Object[] toArray() {
		return getModels().toArray();
	}

	public void addListener(IModelCollectionListener<M> listener) {
		this.listeners.add(listener);
	}

	public void removeListener(IModelCollectionListener<M> listener) {
		this.listeners.remove(listener);
	}
	
	protected void fireEvent(ModelCollectionEvent<M> e) {
		if(fireEvents) {
			// An event whose property is null passes for any model without the filter being
			// applied; an event carrying a property passes only when its model matches.
			if(e.property == null || filter.matches(e.model)) {
				for(IModelCollectionListener<M> listener : this.listeners) {
					listener.handleEvent(e);
				}
			}
		}
    }

	public Class<M> getModelClass() {
		return this.collection.getModelClass();
	}
	
	public void setResolver(IModelResolver<M> resolver) {
		throw new UnsupportedOperationException("setResolver is not supported by ModelSubCollection");
	}
	
	public IModelResolver<M> getResolver() {
		return null;
	}
	
	public boolean isResolved() {
		// The loaded state is the master's.
		return this.collection.isResolved();
	}
}
