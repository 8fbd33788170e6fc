package com.raldaro.toadext.model.events;

/**
 * No equals or hashCode, so instances match only by identity; share constants.
 */
public class ModelProperty {
  // empty! Simply used as a descriptive property
}
