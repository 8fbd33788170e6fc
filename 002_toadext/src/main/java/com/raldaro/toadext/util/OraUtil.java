/*
 * Parses, checks and formats database object names made of dot-separated identifiers with an
 * optional @ link part. The shared NAME_REGEX grammar drives both readName, which pulls a leading
 * name out of SQL text, and OraName, which checks a whole name and splits it into Token objects.
 * Tokens hold the unquoted, normalised form, and the display methods add double quotes back only
 * when a name is not a plain uppercase identifier.
 */
package com.raldaro.toadext.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OraUtil
{
   // <name>      : <identifier>+ ('.' <identifier>)* ('@' <identifier>)?
   // <identifier>: <simple name> | <double-quoted name> | <single-quoted name>
   // <simple name>: [a-zA-Z] [a-zA-Z0-9_$#]*
   // <double-quoted name>: '"' ([^"] | '""')+ '"'
   private static final String NAME_REGEX =
      "(([a-zA-Z][\\w\\$#]*)|(\"([^\"]|(\"{2}))+\")|('[^']+'))";
   private static final Pattern NAME_PATTERN =
      Pattern.compile("^"+NAME_REGEX  // <identifier>
         +"+(\\."+NAME_REGEX+")*"  // .<identifier>
         +"(@"+NAME_REGEX+")?"  // @<identifier>
      );
   /**
    * Characters that can continue a name; a match followed by one of them stopped inside a longer
    * or malformed name.
    */
   private static final Pattern END_PATTERN = Pattern.compile("[\\w_#@\\.\"]");

   /**
    * Returns the name at the very start of sql, or "" when none starts there or the match stops
    * mid-name: "emp x" gives "emp", "1abc" gives "", and "a.b@" gives "" because the pattern
    * backtracks to "a.b" and the following '@' is a name character.
    */
   public static String readName(String sql)
   {
      final Matcher m = NAME_PATTERN.matcher(sql);
      if (m.find())
      {
         int end = m.end();
         // The end test comes first so substring never reads past the input.
         if ((end == sql.length()) || !END_PATTERN.matcher(sql.substring(end, end+1)).matches())
         {
            return m.group();
         }
      }
      return "";
   }

   /**
    * Only unquoted-style uppercase identifiers count, so EMP is simple while emp or My Tab are
    * not.
    */
   public static boolean isSimpleName(String name)
   {
      return name.matches("[A-Z][A-Z0-9_\\$#]*");
   }

   /**
    * EMP is shown as emp, while My"Tab becomes "My""Tab"; null or empty input gives null.
    */
   public static String makeDisplayName(String name)
   {
      if ((name != null) && (name.length() != 0))
      {
         if (isSimpleName(name))
         {
            return name.toLowerCase(Locale.US);
         } else
         {
            return "\"" + name.replace("\"", "\"\"") + "\"";
         }
      }
      return null;
   }

   /**
    * The test uppercases first, so input such as emp becomes EMP; a null uiName throws
    * NullPointerException.
    */
   public static String getNameFromInputString(String uiName)
   {
      // Simple names are normalised to uppercase.
      if (isSimpleName(uiName.toUpperCase())) return uiName.toUpperCase();
      // Otherwise strip the surrounding double quotes and unescape doubled quotes.
      return Str.rtrim(Str.ltrim(uiName, '"'), '"').replace("\"\"", "\"");
   }
   private OraUtil()
   {
   }


   /**
    * Equality and hashing both go through toString, so inputs emp and "EMP" give equal names.
    */
   public static final class OraName
   {
      private static final Pattern TOKEN_PATTERN = Pattern.compile(NAME_REGEX);
      private final String name;
      private final Token[] tokens;
      private Token dblink;

      public OraName(String name)
      {
         this.name = name;
         // Checks a masked copy against a pattern anchored only at the start, so a legal leading
         // name is enough; tokenize then works on the unmasked text.
         if (!NAME_PATTERN.matcher(Str.mask(name, Str.MASK_QUOTED_STRINGS)).find())
         {
            throw new IllegalArgumentException("'" + name + "' is not a legal database object name");
         }
         tokens = tokenize();
      }

      /**
       * Assumes exactly one separator character between tokens, and the character after each token
       * decides whether the next is the link. For scott.emp@prod, scott at 0 moves begin to 6 with
       * prev ".", emp at 6 moves it to 10 with prev "@", so prod at 10 becomes dblink and begin 15
       * exceeds length 14.
       */
      private Token[] tokenize()
      {
         final Matcher m = TOKEN_PATTERN.matcher(name);
         List tok = new ArrayList();
         int begin = 0;
         String prev = null;
         while (m.find(begin))
         {
            String group = m.group();
            if ("@".equals(prev))
            {
               this.dblink = new Token(begin, group);
            } else
            {
               tok.add(new Token(begin, group));
            }
            begin += group.length() + 1;
            // Stops when the skipped separator would lie past the text, keeping the substring
            // below in range.
            if (begin > name.length())
            {
               break;
            }
            prev = name.substring(begin - 1, begin);
         }
         return (Token[]) tok.toArray(new Token[tok.size()]);
      }

      public Token getDatabaseLink()
      {
         return dblink;
      }

      /**
       * Builds a canonical spelling from the normalised tokens rather than the input, e.g.
       * scott."emp" becomes SCOTT."emp".
       */
      public String toString()
      {
         StringBuilder out = new StringBuilder();
         for (int i = 0; i < tokens.length; i++)
         {
            if (i > 0)
                out.append('.');
            out.append(tokens[i].toString());
         }
         if (getDatabaseLink() != null)
         {
            out.append('@');
            out.append(getDatabaseLink().toString());
         }
         return out.toString();
      }

      public Token[] getTokens()
      {
         return tokens;
      }

      /**
       * Derived from the same canonical string as equals, so the two stay consistent.
       */
      public int hashCode()
      {
         return toString().hashCode();
      }

      public boolean equals(Object obj)
      {
         if (obj == this)
         {
            return true;
         }
         if (obj instanceof OraName)
         {
            return toString().equals(obj.toString());
         }
         return false;
      }


      /**
       * offset and length describe the raw text inside the enclosing name, quotes included, while
       * name holds the normalised value.
       */
      public static final class Token
      {
         private final int offset;
         private final int length;
         private boolean simpleName = true;
         private String name;

         Token(int offset, String name)
         {
            this.offset = offset;
            this.length = name.length();
            // Double-quoted tokens keep their case after unescaping and are simple only if already
            // uppercase; any other token, single-quoted text included, is uppercased whole.
            if (name.charAt(0) == '"')
            {
               this.name = name.substring(1, name.length() - 1).replace("\"\"", "\"");
               this.simpleName = OraUtil.isSimpleName(this.name);
            } else
            {
               this.name = name.toUpperCase();
               this.simpleName = true;
            }
         }

         public String getName()
         {
            return name;
         }

         private boolean isSimpleName()
         {
            return simpleName;
         }

         public int getLength()
         {
            return length;
         }

         public int getOffset()
         {
            return offset;
         }

         public String toString()
         {
            return (isSimpleName())
               ? getName() : ("\"" + getName().replace("\"", "\"\"") + "\"");
         }
      } // end: static final class Token

   } // end: static final class OraName

}
