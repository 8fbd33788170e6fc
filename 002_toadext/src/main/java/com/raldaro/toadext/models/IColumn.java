package com.raldaro.toadext.models;

/**
 * Eine Spalte mit Datentyp
 */
public interface IColumn extends INamedModel {
  /**
   * Liefert den Datentyp
   *
   * @return der Datentyp
   */
  public DataType getDataType();
}
