/*
 * Receives collection events; the enum names the four event kinds the adapters dispatch on.
 */
package com.raldaro.toadext.model.events;

import com.raldaro.toadext.model.IModel;

public interface IModelCollectionListener<M extends IModel> {
  public enum ModelCollectionEventType {
    ADD, REMOVE, CHANGE, RESOLVED;
  };

  public void handleEvent(ModelCollectionEvent<M> event);
}
