package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;

/**
 * Getter Methode für eine ModelCollection
 *
 * @param <M> IModel
 */
public interface ICollectionGetter<M extends IModel> {
  /**
   * Liefert eine ModelCollection
   *
   * @param parent Schema
   * @return IModelCollection
   */
  IModelCollection<M> getCollection(IMSchema parent);
}
