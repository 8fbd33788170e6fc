/*
 * Contract to save a T value and later read one back.
 */
package com.raldaro.toadext.util;

public interface IPersistenceManager<T> {

   public void store(final T data);

   public T restore();
}
