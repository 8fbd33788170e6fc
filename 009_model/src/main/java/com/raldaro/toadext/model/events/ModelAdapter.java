/*
 * Lets a listener override only the per-model callbacks it needs. The final handleEvent sends each
 * event, by its type, to a hook that does nothing by default.
 */
package com.raldaro.toadext.model.events;

import com.raldaro.toadext.model.IModel;

public abstract class ModelAdapter<M extends IModel> implements IModelListener<M> {
  /**
   * Being final, it keeps subclasses from skipping the routing by type.
   */
  @Override
  public final void handleEvent(ModelEvent<M> event) {
    switch (event.type) {
      case CHANGED:
        modelChanged(event.getSource(), event.property);
        break;

      case DROPPED:
        modelDropped(event.getSource());
        break;
    }
  }

  protected void modelChanged(M model, ModelProperty prop) {
  }

  protected void modelDropped(M model) {
  }
}
