/*
 * Models the body of a spec/body pair, taking schema and name from the spec it keeps as parent;
 * reloading delegates to the spec's refresh, and toString marks it with a body suffix.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

/**
 * Gemeinsame Elemente von Spec und Body
 *
 * @param <S> ISpec
 */
class AbstractBody<S extends ISpec> extends AbstractStoredProcedure implements IBody {
  private final S spec;

  protected AbstractBody(S spec, IModelType type) {
    super(spec.getSchema(), spec.getName(), type);
    this.spec = spec;
  }

  @Override
  public S getParent() {
    return spec;
  }

  @Override
  public IModelCollection<MGrant> getGrants() {
    return null;
  }

  @Override
  public boolean reload() {
    return getParent().refresh();
  }

  @Override
  public String toString() {
    return getName() + "#body";
  }
}
