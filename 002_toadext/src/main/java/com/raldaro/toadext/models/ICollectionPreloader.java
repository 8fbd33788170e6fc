package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;

/**
 * Lädt ModelCollections im Hintergrund vor
 */
interface ICollectionPreloader {
  /**
   * Lädt alle ModelCollection Objekte des Models vor
   *
   * @param model IModel
   */
  void preloadCollections(IModel model);

  /**
   * Lädt eine Collection vor
   *
   * @param collection IModelCollection<?>
   */
  void preloadCollection(IModelCollection<?> collection);

  /**
   * Startet den Loader
   *
   * @param cn IMConnection
   */
  void startup(IMConnection cn);

  /**
   * Beendet den Loader
   */
  void shutdown();
}
