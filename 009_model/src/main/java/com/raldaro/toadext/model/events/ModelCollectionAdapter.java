/*
 * Sends each collection event, by its type, to a hook that subclasses may override and that does
 * nothing by default.
 */
package com.raldaro.toadext.model.events;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;

public abstract class ModelCollectionAdapter<M extends IModel> implements IModelCollectionListener<M> {
  @Override
  public void handleEvent(ModelCollectionEvent<M> event) {
    switch (event.type) {
      case ADD:
        modelAdded(event.getSource(), event.model);
        break;

      case REMOVE:
        modelRemoved(event.getSource(), event.model);
        break;

      // This hook gets the model and the changed property, but not the source collection.
      case CHANGE:
        modelChanged(event.model, event.property);
        break;

      case RESOLVED:
        collectionResolved(event.getSource());
        break;

      // Reached only by a constant with no case here. The event then fails loudly instead of being
      // dropped without notice.
      default:
        throw new IllegalArgumentException("unknown event type for ModelCollectionEvent");
    }
  }

  protected void collectionResolved(IModelCollection<M> models) {
  }

  protected void modelAdded(IModelCollection<M> collection, M model) {
  }

  protected void modelRemoved(IModelCollection<M> collection, M model) {
  }

  protected void modelChanged(M model, ModelProperty property) {
  }
}
