/*
 * A strategy that resolves a model collection, given free-form arguments from the caller.
 */
package com.raldaro.toadext.model;

public interface IModelResolver<M extends IModel> {
  public void resolve(IModelCollection<M> collection, Object... args);
}
