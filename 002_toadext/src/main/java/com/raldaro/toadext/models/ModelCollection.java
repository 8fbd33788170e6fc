/*
 * Name-indexed list of models that loads on demand and tells listeners about additions, removals,
 * changes and full reloads. The first read through getModels, or a read after reload(false), calls
 * resolveModels. That method empties the list and the name map, lets the resolver refill them
 * through put while events are muted, and then sends one RESOLVED event. Models are keyed by
 * toString, and the collection listens to each member, so a rename re-keys the map and a drop
 * removes the model. The listener list is created on demand and dropped when the last listener
 * leaves.
 */
package com.raldaro.toadext.models;

import com.dranevex.instrumentation.RuntimeIntelligence;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.IModelCollectionListener.ModelCollectionEventType;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelCollectionEvent;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ModelCollection<M extends IModel> implements IModelCollection<M> {
	private static final Logger logger = Logger.getLogger(ModelCollection.class);
	
	@SuppressWarnings("unchecked")
	public static final <T extends IModel> IModelCollection<T> empty() {
		return (IModelCollection<T>) EMPTY;
	}
	
	/**
	 * Built with no resolver, so it resolves to an empty list; put and remove throw, and clear
	 * does nothing because there is nothing to iterate.
	 */
	private static final IModelCollection<IModel> EMPTY = new ModelCollection<IModel>() {
		public final void put(IModel model) {
			throw new UnsupportedOperationException("Empty model collection is unmodifiable.");
		}

		public void remove(IModel model) {
			throw new UnsupportedOperationException("Empty model collection is unmodifiable.");
		}
	};
	
	private ListenerList<IModelCollectionListener<M>> listenerList;
	/**
	 * While false, fireEvent delivers nothing; put and resolveModels turn it off for a time and
	 * then restore the earlier value.
	 */
	private boolean fireEvents = true;
	
	private List<M> models;
	/**
	 * Name-to-model index kept beside models; only put fills it and each resolve empties it.
	 */
	private final Map<String, M> hash = new HashMap<String, M>(0);
	
	private final IModelListener<M> modelListener = new ModelAdapter<M>() {
		public void modelChanged(M model, ModelProperty property) {
			ModelCollection.this.onModelChanged(model, property);
		}
		
		public void modelDropped(M model) {
			ModelCollection.this.onModelDropped(model);
		}
	};
	
	private IModelResolver<M> loader;
	private final Class<M> modelClass;
	/**
	 * Set by reload(false) so that the next read of the models triggers a resolve.
	 */
	private boolean mustResolve;
	
	public ModelCollection() {
		this(null, null);
		
		RuntimeIntelligence.featureStart("ModelCollection");
	}

	protected void onModelChanged(M model, ModelProperty property) {
		// After a rename the map is still keyed by the old name, so the entry is found by
		// comparing the model itself and moved to the new name. The loop breaks right after
		// changing the map because going on iterating it would fail.
		if(property == INamedModel.PROP_NAME) {
			for(Map.Entry<String,M> entry : hash.entrySet()) {
				if(entry.getValue() == model) {
					hash.remove(entry.getKey());
					hash.put(model.toString(), model);
					break;
				}
			}
		}
		// Every property change, rename or not, is passed on as a CHANGE event.
		this.fireEvent(new ModelCollectionEvent<M>(this, ModelCollectionEventType.CHANGE, model, property));
	}
	
	protected void onModelDropped(M model) {
		this.remove(model);
	}

	@SuppressWarnings("unchecked")
	public ModelCollection(IModelResolver<M> loader, Class<? extends M> modelClass) {
		this.modelClass = (Class<M>)modelClass;
		this.setResolver(loader);
	}
	
	public final void setResolver(IModelResolver<M> loader) {
		this.loader = loader;
	}
	
	public IModelResolver<M> getResolver() {
		return this.loader;
	}
	
	public Class<M> getModelClass() {
		return this.modelClass;
	}
	
	public synchronized List<M> getModels() {
		return Collections.unmodifiableList(_getModels());
	}

	@SuppressWarnings("unchecked")
	public void put(M model) {
		// Reading through get resolves the collection first if needed, so a put on an unloaded
		// collection loads it before adding.
		final M old = get(model.toString());
		
		final boolean oldFireEvents = fireEvents;
		// Muting hides the REMOVE of the replaced model, so listeners see a single ADD for a new
		// name or a single CHANGE for a replacement.
		setFireEvents(false);
		
		try {
			remove(old);
			
			_getModels().add(model);
			hash.put(model.toString(), model);
			model.addListener(modelListener);
		} finally {
			setFireEvents(oldFireEvents);
		}
		
		if(old == null) {
			this.fireEvent(new ModelCollectionEvent<M>(this, ModelCollectionEventType.ADD, model));
		} else {
			this.fireEvent(new ModelCollectionEvent<M>(this, ModelCollectionEventType.CHANGE, model));
		}
	}

	public void remove(M model) {
		if(model != null && _getModels().remove(model)) {
			hash.remove(model.toString());
			model.removeListener(modelListener);
			this.fireEvent(new ModelCollectionEvent<M>(this, ModelCollectionEventType.REMOVE, model));
		}
	}
	
	@SuppressWarnings("unchecked")
	public final void clear() {
		for(Object m : this.toArray()) {
			this.remove((M)m);
		}
	}
	
    /**
     * The hash is only set when the accessor getModels is called.
     */
    public final M get(String name) {
       	// Called only so that the collection resolves, which fills the map before the lookup.
       	getModels();
        return hash.get(name);
    }
    
	public final M get(int i) {
		return getModels().get(i);
	}
	
	public final int size() {
		RuntimeIntelligence.featureTick("ModelCollection", this.getProperties());
		return getModels().size();
	}
	
	public final Iterator<M> iterator() {
		return getModels().iterator();
	}
	
	public final Object[] toArray() {
		return getModels().toArray();
	}

	/**
	 * Force a reload of the models in this collection
	 * If force is false, the reload takes place when models are accessed.
	 * If force is true, the reload takes place as soon as reload() is called.
	 */
	public final synchronized void reload(boolean force) {
		// A first reload(false) only sets the flag; reload(true), or reload(false) while a reload
		// is already pending, resolves at once.
		if(!mustResolve && force == false) {
			mustResolve = true;
		} else {
			resolveModels();
		}
	}
	
	private synchronized List<M> _getModels() {
		if(models == null || mustResolve) {
			resolveModels();
		}
		return models;
	}
	
	@SuppressWarnings("unchecked")
	private void resolveModels() {
		this.mustResolve = false;
		
		// Detaches from the old members before the list is replaced so they stop notifying this
		// collection.
		if(models != null) {
			for(IModel model : models) {
				model.removeListener(modelListener);
			}
		}
		
		final IModelResolver<M> loader = getResolver();
		
		if(loader == null) {
			// With no resolver the list is simply reset to empty; RESOLVED fires only when an
			// existing list was thrown away, not on the first load.
			final boolean resolved = models == null;
			models = new ArrayList<M>();
			hash.clear();
			if(!resolved) {
				this.fireEvent(new ModelCollectionEvent<M>(this, ModelCollectionEventType.RESOLVED, null));
			}
		} else {
			models = new ArrayList<M>();
			hash.clear();
			
			final boolean oldFireEvents = fireEvents;
			try {
				fireEvents = false;
				long start = System.currentTimeMillis();
				// The resolver fills the collection through put; muted events keep its ADD events
				// from listeners, so they get only the RESOLVED event below.
				loader.resolve(this);
				logger.info(
					new StringBuilder()
						.append("resolve ")
						.append(this.getModelClass().getSimpleName())
						.append(", ")
						.append(System.currentTimeMillis() - start)
						.append(" ms, ")
						.append(this.size())
						.append(" elements")
						.toString()
				);
			} finally {
				fireEvents = oldFireEvents;
			}
			
			this.fireEvent(new ModelCollectionEvent<M>(this, ModelCollectionEventType.RESOLVED, null));
		}
	}
	
	public final void setFireEvents(boolean fireEvents) {
		this.fireEvents = fireEvents;
	}
	
	public void addListener(IModelCollectionListener<M> listener) {
		this.getListenerList().add(listener);
	}
	
	public void removeListener(IModelCollectionListener<M> listener) {
		this.getListenerList().remove(listener);
		if(this.getListenerList().isEmpty()) {
			// Dropping the empty list lets fireEvent skip all work when nobody listens.
			this.listenerList = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void fireEvent(ModelCollectionEvent<M> e) {
		if(listenerList != null) {
			for(IModelCollectionListener listener : getListeners()) {
				listener.handleEvent(e);
			}
		}
    }
	
	private Iterable<IModelCollectionListener<M>> getListeners() {
		if(fireEvents) {
			return this.getListenerList();
		} else {
			return Collections.<IModelCollectionListener<M>>emptyList();
		}
	}

	private ListenerList<IModelCollectionListener<M>> getListenerList() {
		if(listenerList == null) {
			listenerList = new ListenerList<IModelCollectionListener<M>>();
		}
		return listenerList;
	}
	
	public Properties getProperties() {
		final Properties tick = new Properties();
		// Reports the model class's simple name with the model count, and nothing before the first
		// load or when there is no class.
		if(modelClass != null && models != null) {
			tick.put(modelClass.getSimpleName(), models.size());
		}
		return tick;
	}
	
	@Override
	public boolean isResolved() {
		return this.models != null;
	}
}
