package com.raldaro.toadext.util;

/**
 * Predicate used by ClassFilter and FilteredList to select items.
 */
public interface IFilter<M> {
   /**
    * Method matches.
    * @param item M
    * @return boolean
    */
   boolean matches(M item);
}
