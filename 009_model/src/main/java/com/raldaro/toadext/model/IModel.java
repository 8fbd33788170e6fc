package com.raldaro.toadext.model;

import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelProperty;

public interface IModel {
  /**
   * Returns parent of this model.
   * @return parent model.
   */
  IModel getParent();

  /**
   * Adds a listener to a model.
   */
  void addListener(IModelListener<? extends IModel> l);

  void removeListener(IModelListener<? extends IModel> l);

  /**
   * Get the user defined comment associated to this model.
   * @return the comment string
   */
  String getComment();

  /**
   * Shared marker for changes that name no specific property; ModelProperty has no equals, so
   * compare by identity.
   */
  ModelProperty PROP_UNSPECIFIED = new ModelProperty();
}
