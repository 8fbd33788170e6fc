/*
 * Declares an iterable collection of models of one class that can be addressed by name or by
 * index. It can be reloaded, filled through a pluggable resolver and watched by collection
 * listeners, and the listeners' events can be switched on or off.
 */
package com.raldaro.toadext.model;

import com.raldaro.toadext.model.events.IModelCollectionListener;

import java.util.Iterator;
import java.util.List;

public interface IModelCollection<M extends IModel> extends Iterable<M> {
  Class<M> getModelClass();

  M get(String name);

  M get(int i);

  Iterator<M> iterator();

  List<M> getModels();

  Object[] toArray();

  int size();

  void put(M m);

  void remove(M m);

  void clear();

  void setFireEvents(boolean fireEvents);

  void reload(boolean fullReload);

  void addListener(IModelCollectionListener<M> l);

  void removeListener(IModelCollectionListener<M> l);

  void setResolver(IModelResolver<M> resolver);

  IModelResolver<M> getResolver();

  boolean isResolved();
}
