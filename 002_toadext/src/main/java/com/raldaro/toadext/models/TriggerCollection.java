/*
 * Keeps a view of a master trigger collection that holds only triggers whose parent is one given
 * queryable object. It reloads by asking the master collection's resolver for that object's name.
 * Events are muted while the view is cleared and refilled, and then a single RESOLVED event is
 * sent.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelCollectionEvent;

class TriggerCollection extends ModelSubCollection<IMTrigger> {
	private final IQueryable queryable;

	public TriggerCollection(IModelCollection<IMTrigger> masterCollection, final IQueryable queryable) {
		super(masterCollection, new IModelFilter<IMTrigger>() {
			@Override
			public boolean matches(IMTrigger trigger) {
				// Identity comparison: the trigger must point at this exact queryable instance,
				// not an equal one.
				if (trigger.getParent() == queryable) {
					return true;
				}
				return false;
			}
		});
		
		this.queryable = queryable;
	}

	@Override
	public void reload(boolean force) {
		IModelCollection<IMTrigger> masterCollection = getMasterCollection();
		IModelResolver<IMTrigger> resolver = masterCollection.getResolver();
		// Muting keeps listeners from seeing the cleared, half-filled state.
		setFireEvents(false);
		clear();
		resolver.resolve(masterCollection, new Object[]{queryable.getName()});
		setFireEvents(true);
		fireEvent(new ModelCollectionEvent<IMTrigger>(this, IModelCollectionListener.ModelCollectionEventType.RESOLVED, null));
	}
}
