/*
 * Kinds of database, each of which prints as its display text through toString.
 */
package com.raldaro.toadext.model;

public enum Database {
  ORACLE("Oracle"), MYSQL("MySql"), UNKNOWN("Unknown");

  private String text;

  private Database(String s) {
    text = s;
  }

  @Override
  public String toString() {
    return text;
  }
}
