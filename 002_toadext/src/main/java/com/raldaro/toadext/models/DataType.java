package com.raldaro.toadext.models;

import com.raldaro.toadext.util.OraUtil;

/**
 * Repräsentiert einen DataType.<br/>
 * Benannte Typen werden nicht aufgelöst und nur der Name in <code>type</code> gespeichert
 */
public class DataType {
  private final IMSchema owner;
  private final String type;
  private final int size;
  private final int scale;
  private final String unit; // B für Byte, sonst Char
  /**
   * Non-null only for ref types; then size, scale and unit are unused.
   */
  private final IMTable scopeTable;

  /**
   * Anonymer Datentyp
   *
   * @param owner der Owner
   * @param type  der Typ-Name
   * @param size  size
   * @param scale scale
   * @param unit  unit
   */
  public DataType(IMSchema owner, String type, int size, int scale, String unit) {
    this.owner = owner;
    this.type = type;
    this.size = size;
    this.scale = scale;
    this.unit = unit;
    this.scopeTable = null;
  }

  public DataType(IMSchema owner, String type, IMTable scopeTable) {
    this.owner = owner;
    this.type = type;
    this.size = 0;
    this.scale = 0;
    this.unit = null;
    this.scopeTable = scopeTable;
  }

  public IMSchema getOwner() {
    return owner;
  }

  public int getScale() {
    return scale;
  }

  public int getSize() {
    return size;
  }

  public String getType() {
    return type;
  }

  public String getUnit() {
    return unit;
  }

  @Override
  public String toString() {
    String type = getType();
    if (scopeTable != null) {
      type = "ref " + OraUtil.makeDisplayName(type) + " references " + scopeTable.getDisplayName();
    } else if (getSize() > 0) {
      // For example, size 10 and scale 2 give "NUMBER(10,2)", and size 20 with unit "C" gives
      // "VARCHAR2(20 char)". Size 0 prints the bare name, and any unit other than "B" counts as
      // char.
      type += "(" + getSize();
      if (getScale() > 0) {
        type += "," + getScale();
      }
      if (unit != null) {
        type += unit.equals("B") ? " byte" : " char";
      }
      type += ")";
    }
    return type;
  }

  public IMTable getScopeTable() {
    return scopeTable;
  }
}
