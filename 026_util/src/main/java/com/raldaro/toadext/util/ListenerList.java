package com.raldaro.toadext.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of listeners that is copied on every change, so running iterations
 * are not affected by later changes.
 *
 * @param <C> the type of the Listener
 */
public class ListenerList<C>
   implements Iterable<C> {

   /**
    * Replaced, never modified, so an iterator already handed out keeps its snapshot.
    */
   private List<C> listeners = new ArrayList<C>(0);

   /**
    * Adds new Listener. If listener is already in list, this method does nothing.
    *
    * @param listener the listener to be added.
    */
   public void add(C listener) {
      if(listener == null) {
         throw new NullPointerException("listener can't null");
      }

      // Duplicates are detected with equals and ignored.
      if(listeners.isEmpty() || !listeners.contains(listener)) {
         List<C> listeners = new ArrayList<C>(this.listeners);
         listeners.add(listener);
         this.listeners = listeners;
      }
   }

   @Override
   public Iterator<C> iterator() {
      // Listeners may add or remove during iteration without ConcurrentModificationException.
      return listeners.iterator();
   }

   /**
    * Removes listener. If listener isn't in list, this method does nothing.
    *
    * @param listener the listener to be removed.
    */
   public void remove(C listener) {
      // Null is never stored, so removing null does nothing.
      if(listeners.contains(listener)) {
         List<C> listeners = new ArrayList<C>(this.listeners);
         listeners.remove(listener);
         this.listeners = listeners;
      }
   }

   public final boolean isEmpty() {
      return listeners.isEmpty();
   }

}
