/*
 * An event that carries the collection it came from, the kind of change, the model it concerns
 * and, when given, the property that changed. All of its fields are set once, in the constructor.
 */
package com.raldaro.toadext.model.events;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;

import java.util.EventObject;

public class ModelCollectionEvent<M extends IModel> extends EventObject {
  private static final long serialVersionUID = 1L;

  public final IModelCollectionListener.ModelCollectionEventType type;
  public final M model;
  public final ModelProperty property;

  public ModelCollectionEvent(IModelCollection<M> models, IModelCollectionListener.ModelCollectionEventType type, M model) {
    // The three-argument form leaves property null.
    this(models, type, model, null);
  }

  public ModelCollectionEvent(IModelCollection<M> models, IModelCollectionListener.ModelCollectionEventType type, M model,
      ModelProperty property) {
    // EventObject rejects a null source, so models must not be null.
    super(models);

    this.type = type;
    this.model = model;
    this.property = property;
  }

  /**
   * The unchecked cast holds because the constructor only accepts a collection of M as the source.
   */
  @Override
  @SuppressWarnings("unchecked")
  public IModelCollection<M> getSource() {
    return (IModelCollection<M>) super.getSource();
  }
}
