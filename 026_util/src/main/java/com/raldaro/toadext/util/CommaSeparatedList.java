/*
 * Builds a comma-separated text from appended items, optionally enclosed in parentheses; the
 * closing bracket is added only to the string toString returns.
 */
package com.raldaro.toadext.util;

public class CommaSeparatedList {
   private final StringBuilder buf = new StringBuilder();
   private final boolean useEnclosedBrackets;
   private boolean firstParam = true;

   public CommaSeparatedList(boolean useEnclosedBrackets) {
      this.useEnclosedBrackets = useEnclosedBrackets;
      if(useEnclosedBrackets) {
         buf.append('(');
      }
   }

   /**
    * Prefixes the list with the text and an opening bracket, so text "f" with items "a" and "b"
    * yields "f(a,b)".
    */
   public CommaSeparatedList(String text) {
      useEnclosedBrackets = true;
      buf.append(text);
      buf.append('(');
   }

   /**
    * The strings of one call join without separators into a single item; commas go only between
    * calls.
    */
   public void append(String ... params) {
      if(firstParam) {
         firstParam = false;
      }
      else {
         buf.append(',');
      }

      for(String p : params) {
         buf.append(p);
      }
   }

   @Override
   public String toString() {
      if(useEnclosedBrackets) {
         return buf.toString() + ")";
      }
      else {
         return buf.toString();
      }
   }
}
