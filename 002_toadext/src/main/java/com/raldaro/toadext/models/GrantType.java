/*
 * Object privileges with their SQL names; most use the constant name, two use names with spaces.
 */
package com.raldaro.toadext.models;

public enum GrantType {
  SELECT, INSERT, UPDATE, DELETE, EXECUTE, DEBUG, ALTER, INDEX, REFERENCES, ON_COMMIT_REFRESH(
          "ON COMMIT REFRESH"), QUERY_REWRITE("QUERY REWRITE"), FLASHBACK;

  private final String name;

  private GrantType() {
    this.name = name();
  }

  private GrantType(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public String getDisplayName() {
    // Keeps the first character and lowercases the rest, e.g. "ON COMMIT REFRESH" gives "On commit
    // refresh".
    return this.name.substring(0, 1) + this.name.substring(1).toLowerCase();
  }

  public static GrantType findByName(String name) {
    for (GrantType type : values()) {
      // Matching is exact and case-sensitive; an unknown name returns null.
      if (type.getName().equals(name)) {
        return type;
      }
    }
    return null;
  }
}
