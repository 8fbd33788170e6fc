package com.raldaro.toadext.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only list of the elements of an iterable that match a filter.
 */
public class FilteredList<T>
   extends AbstractList<T> {

   private final T[] elements;

   /**
    * Creates a new instance of FilteredList.
    *
    * @param list list.
    * @param filter filter item.
    */
   public FilteredList(Iterable<T> list, IFilter<T> filter) {
      // Filtering happens once here; later changes to the source iterable are not reflected.
      List<T> filtered = new ArrayList<T>();

      for(T i : list) {
         if(filter.matches(i)) {
            filtered.add(i);
         }
      }

      // toArray yields an Object[]; the unchecked cast holds because elements are only read one at
      // a time.
      elements = (T[])filtered.toArray();
   }

   /**
    * Implements the get function.
    *
    * @param index index of item.
    */
   public T get(int index) {
      // A negative index reaches the array access, which throws ArrayIndexOutOfBoundsException.
      if(index < size()) {
         return elements[index];
      }

      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
   }

   /**
    * Implements the size function().
    */
   @Override
   public int size() {
      return elements.length;
   }

}
