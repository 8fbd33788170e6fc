package com.raldaro.toadext.models;

/**
 * Definiert die Funktionen für einen Body
 */
public interface IBody extends ICompilableDBO {
  /**
   * Narrows the parent to the spec this body belongs to.
   */
  ISpec getParent();
}
