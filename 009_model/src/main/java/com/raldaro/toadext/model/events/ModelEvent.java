/*
 * An event about one model: whether it changed or was dropped, and which property was affected.
 */
package com.raldaro.toadext.model.events;

import com.raldaro.toadext.model.IModel;

import java.util.EventObject;

public class ModelEvent<M extends IModel> extends EventObject {
  private static final long serialVersionUID = 1L;

  public final IModelListener.ModelEventType type;
  public final ModelProperty property;

  public ModelEvent(M caller, IModelListener.ModelEventType type, ModelProperty property) {
    super(caller);

    this.type = type;
    this.property = property;
  }

  /**
   * EventObject keeps the source as Object, so this casts it back to the M given to the
   * constructor.
   */
  @Override
  @SuppressWarnings("unchecked")
  public M getSource() {
    return (M) super.getSource();
  }
}
