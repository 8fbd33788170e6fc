/*
 * Receives events about one model, each either a change or a drop.
 */
package com.raldaro.toadext.model.events;

import com.raldaro.toadext.model.IModel;

public interface IModelListener<M extends IModel> {
  public enum ModelEventType {
    CHANGED, DROPPED;
  };

  public void handleEvent(ModelEvent<M> event);
}
