/*
 * Constraint kinds as model types; names replace underscores with spaces, e.g. FOREIGN_KEY becomes
 * "FOREIGN KEY", and display names pass that through Str.initcap.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.util.Str;

/**
 * Constraint Types
 */
public enum ConstraintType implements IModelType {
  FOREIGN_KEY, PRIMARY_KEY, CHECK, UNIQUE, NOT_NULL, UNKNOWN;

  @Override
  public String getDisplayName() {
    return Str.initcap(getName(), false);
  }

  @Override
  public String getName() {
    return name().replace('_', ' ');
  }
}
