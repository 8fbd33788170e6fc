package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelEvent;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.util.ListenerList;

import java.util.HashMap;
import java.util.Map;

/**
 * Dient als Basis für alle Models
 */
public abstract class AbstractModel implements IModel {
  private final IModel parent;

  /**
   * Created lazily by setData. Unnamed data is stored under the null key, which HashMap accepts.
   */
  private transient Map<String, Object> data;

  /**
   * Created lazily by the first addListener; until then events go nowhere.
   */
  private transient ListenerList<IModelListener<? extends IModel>> modelListeners;

  /**
   * Erzeugt ein Model ohne parent
   */
  public AbstractModel() {
    this(null);
  }

  /**
   * Erzeugt ein Model mit einem parent
   *
   * @param parent das parent
   */
  public AbstractModel(IModel parent) {
    this.parent = parent;
  }

  @Override
  public IModel getParent() {
    return parent;
  }

  /**
   * Setzt Daten für das Model
   *
   * @param data das zu setzende Objekt
   */
  public final void setData(Object data) {
    // Stores under the null key; getData() reads the same entry.
    setData(null, data);
  }

  /**
   * Setzt benannte Daten für das Model; <code>null</code> entfernt den Eintrag
   *
   * @param key  der Schlüssel
   * @param data das zu setzende Objekt
   */
  public final void setData(String key, Object data) {
    if (this.data == null) {
      this.data = new HashMap<String, Object>();
    }
    // Null removes the entry, so a stored null is never distinguishable from an absent key.
    if (data == null) {
      this.data.remove(key);
    } else {
      this.data.put(key, data);
    }
  }

  /**
   * Liefert Daten, welche für das Model abgelegt wurden.
   *
   * @return ein <code>Object</code>
   */
  public final Object getData() {
    return data == null ? null : data.get(null);
  }

  /**
   * Liefert benannte Daten, welche für das Model abgelegt wurden.
   *
   * @param key der Schlüssel
   * @return ein <code>Object</code>
   */
  public final Object getData(String key) {
    return data == null ? null : data.get(key);
  }

  /**
   * Löscht alle Daten
   */
  public final void clearData() {
    // Drops the whole map, named and unnamed entries alike; the next setData creates a new one.
    data = null;
  }

  @Override
  public final void addListener(IModelListener<? extends IModel> listener) {
    if (modelListeners == null) {
      modelListeners = new ListenerList<IModelListener<? extends IModel>>();
    }
    modelListeners.add(listener);
  }

  @Override
  public final void removeListener(IModelListener<? extends IModel> listener) {
    if (modelListeners != null) {
      modelListeners.remove(listener);
    }
  }

  /**
   * Feuert das angegebene ModelEvent
   *
   * @param event das ModelEvent
   */
  @SuppressWarnings({"unchecked"})
  protected final void fireEvent(ModelEvent<? extends IModel> event) {
    if (modelListeners != null) {
      // The casts are unchecked: each listener receives the event as IModel regardless of its
      // declared type parameter.
      for (Object listener : modelListeners) {
        ((IModelListener<IModel>) listener).handleEvent((ModelEvent<IModel>) event);
      }
    }
  }

  /**
   * Ein ModelEvent vom Typ CHANGED wird mit der angegebenen Property gefeuert.
   *
   * @param property Changes
   */
  protected final void fireChangedEvent(ModelProperty property) {
    fireEvent(new ModelEvent<IModel>(this, IModelListener.ModelEventType.CHANGED, property));
  }

  /**
   * Die Objekte wurde gelöscht.<br>
   */
  protected final void fireDroppedEvent() {
    fireEvent(new ModelEvent<IModel>(this, IModelListener.ModelEventType.DROPPED, null));
  }

  @Override
  public String getComment() {
    // Default: no comment; subclasses override where the database provides one.
    return null;
  }

  /**
   * @return Name des Models
   */
  public abstract String toString();
}
