/*
 * Collects generated SQL in one buffer, forcing the case of ordinary text through Str.mask while
 * names go in verbatim so their quoting survives. appendNameList writes comma-separated names and
 * wraps long lists onto lines aligned with the column where the list began.
 */
package com.raldaro.toadext.util;

import com.raldaro.toadext.models.INamedModel;

import java.util.List;

public class SqlSourceBuilder
{
   private final boolean uppercase;
   private final StringBuilder buffer = new StringBuilder();

   public SqlSourceBuilder(boolean uppercase)
   {
      this.uppercase = uppercase;
   }

   public void append(String line)
   {
      if (uppercase) {
         buffer.append(Str.mask(line, Str.MASK_TO_UPPERCASE));
      } else {
         buffer.append(Str.mask(line, Str.MASK_TO_LOWERCASE));
      }
   }

  public void appendName(String name)
   {
      buffer.append(name);
   }

   public String toString()
   {
      return buffer.toString();
   }

   public void appendNameList(List<? extends INamedModel> cols)
   {
      final int colPos = buffer.lastIndexOf("\n")+1; // -1+1 = 0 if no begin-of-line has been found.
      // pad spans the text after the last newline, e.g. "select " gives 7 spaces, and cpos starts
      // at that column.
      String pad = Str.rpad("", buffer.length() - colPos, ' ');
      int cpos = pad.length();
      for (int i = 0; i < cols.size(); i++)
      {
         final String colName = cols.get(i).getDisplayName();
         if (i > 0)
         {
            append(",");
            cpos++;
         }
         // The comma is written before this check, so a wrapped line ends with it.
         if (cpos > 70)
         {
            append("\n"+pad);
            cpos = pad.length();
         }
         appendName(colName);
         cpos += colName.length();
      }
   }
}
