package com.raldaro.toadext.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for string operations.
 */
public final class Str {

   /**
    * Bit flags for mask(String, int), combined with bitwise OR; each value is a distinct bit.
    */
   public static final int MASK_SINGLE_QUOTED_STRINGS = 1;
   public static final int MASK_DOUBLE_QUOTED_STRINGS = 2;
   public static final int MASK_QUOTED_STRINGS = MASK_SINGLE_QUOTED_STRINGS | MASK_DOUBLE_QUOTED_STRINGS;
   public static final int MASK_BRACKETS = 32;
   public static final int MASK_STOP_AT_SEMICOLON = 4;
   public static final int MASK_TO_UPPERCASE = 8;
   public static final int MASK_TO_LOWERCASE = 16;
   public static final int MASK_USE_SPACES = 64;
   public static final int MASK_SINGLE_LINE_COMMENTS = 128;
   public static final int MASK_MULTI_LINE_COMMENTS = 256;
   public static final int MASK_JAVA_COMMENT_STYLE = 512;
   public static final int MASK_COMMENTS = MASK_SINGLE_LINE_COMMENTS | MASK_MULTI_LINE_COMMENTS;
   private static final char[] HEX = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   /**
    * Replaces all tabs by spaces (depending on the tab width).
    *
    * @param string                 the string
    * @param maxSpacesPerTabulation the number of spaces per tabulation, must be 0 &lt; maxSpacesPerTabulation &lt;= 10
    * @return the string without tabs
    */
   public static String replaceTabsBySpace(final String string, final int maxSpacesPerTabulation) {
      if (string == null) {
         return null;
      }
      // The limit of 10 follows from the ten-space string that the padding is cut from.
      if (maxSpacesPerTabulation <= 0 || maxSpacesPerTabulation > 10) {
         throw new IllegalArgumentException("tabWidth must between 1 and 10 including");
      }

      return replaceTabsBySpace(new StringBuilder(string), maxSpacesPerTabulation);
   }

   /**
    * Replaces all tabs by spaces (depending on the tab width).
    *
    * @param stringBuilder            the string
    * @param maxSpacesPerTabulation the number of spaces per tabulation
    * @return the string without tabs
    */
   private static String replaceTabsBySpace(final StringBuilder stringBuilder, final int maxSpacesPerTabulation) {
      int lineOffset = 0;
      String spaces = "          ";
      for (int i = 0; i < stringBuilder.length(); i++) {
         char ch = stringBuilder.charAt(i);
         switch (ch) {
            case '\n':
               lineOffset = i + 1;
               break;
            case '\t':
               // The column is counted from the last newline and includes spaces inserted for
               // earlier tabs. Example with width 4: a tab at column 6 becomes 4 - 6 % 4 = 2
               // spaces, reaching column 8.
               int currentOffset = i - lineOffset;
               int spacesPerTab = maxSpacesPerTabulation - currentOffset % maxSpacesPerTabulation;
               // The inserted text is only spaces, so the loop passes over it without further
               // changes.
               stringBuilder.replace(i, i + 1, spaces.substring(0, spacesPerTab));
               break;
            default:
         }
      }

      return stringBuilder.toString();
   }

   /**
    * Compares an input with a wildcard string. Wildcards: <br>
    * <i>*</i> = any sequence <br>
    * <i>?</i> = any character.
    *
    * @param input    the input string
    * @param wildcard the wildcard string to be checked
    * @return <code>true</code> if the input is matched by wildcard; <code>false</code> otherwise
    */
   public static boolean wildcardMatch(final String input, final String wildcard) {
      // A null input or wildcard yields false rather than an exception.
      if (input != null && wildcard != null) {
         // DOTALL lets * and ? match line breaks too.
         Pattern regex = createRegEx(wildcard, Pattern.DOTALL);
         return regex.matcher(input).matches();
      }

      return false;
   }

   /**
    * Creates a regular expression for the given wildcard string. Wildcards: <br>
    * <i>*</i> = any sequence <br>
    * <i>?</i> = any character.
    *
    * @param wildcard the wildcard string
    * @param flags    the flags
    * @return the regular expression
    */
   public static Pattern createRegEx(final String wildcard, final int flags) {
      StringBuilder builder = new StringBuilder();
      boolean escaped = false;
      for (int i = 0; i < wildcard.length(); i++) {
         char c = wildcard.charAt(i);
         // A backslash makes a following * or ? literal. Before any other character, the backslash
         // is kept, and the pattern matches a literal backslash followed by that character.
         if (escaped) {
            switch (c) {
               case '*':
                  builder.append("\\*");
                  break;
               case '?':
                  builder.append("\\?");
                  break;
               default:
                  builder.append("\\\\\\u");
                  builder.append(lpad(Integer.toHexString(c), 4, '0'));
            }
            escaped = false;
         } else {
            switch (c) {
               case '*':
                  builder.append(".*");
                  break;
               case '?':
                  builder.append(".");
                  break;
               case '\\':
                  escaped = true;
                  break;
               default:
                  builder.append("\\u");
                  builder.append(lpad(Integer.toHexString(c), 4, '0'));
            }
         }
      }
      // A trailing lone backslash matches a literal backslash.
      if (escaped) {
         builder.append("\\\\");
      }
      return Pattern.compile(builder.toString(), flags);
   }

   /**
    * Pads a string on the right side with a given character.
    *
    * @param input      the input string
    * @param finalWidth the final width (length) after right padding
    * @param paddingChar       the fill character
    * @return the input string with padding on the right side
    */
   public static String rpad(final String input, final int finalWidth, final char paddingChar) {
      // Inputs at least finalWidth long are returned unchanged, not truncated; null stays null.
      if (input != null && input.length() < finalWidth) {
         char[] bl = new char[finalWidth - input.length()];
         Arrays.fill(bl, paddingChar);
         return input + new String(bl);
      }

      return input;
   }

   /**
    * Pads a string on the left side with a given character.
    *
    * @param input      the input string
    * @param finalWidth the final width (length) after left padding
    * @param paddingChar       the fill character
    * @return the input string with padding on the left side
    */
   public static String lpad(final String input, final int finalWidth, final char paddingChar) {
      // Like rpad, inputs at least finalWidth long are returned as they are.
      if (input != null && input.length() < finalWidth) {
         char[] bl = new char[finalWidth - input.length()];
         Arrays.fill(bl, paddingChar);
         return new String(bl) + input;
      }

      return input;
   }

   /**
    * Performs an initcap on a string. The first character of each word is uppercase, all others lower case.
    *
    * @param input       the input string
    * @param forceToLowercase <code>true</code> only the first word is capitalized, everything after it
    *                            is forced to lowercase
    * @return the initcap string
    */
   public static String initcap(String input, final boolean forceToLowercase) {
      if (input == null) {
         return null;
      }

      // Space is the only word separator; tabs and line breaks do not start a new word. Delimiters
      // come back as tokens, so the spaces are kept.
      StringTokenizer tokenizer = new StringTokenizer(input.toLowerCase(), " ", true);

      StringBuilder retval = new StringBuilder();

      while (tokenizer.hasMoreTokens()) {
         String tokenStr = tokenizer.nextToken();
         // Tokens are never empty, so substring(0, 1) is safe; empty input yields "".
         retval.append(tokenStr.substring(0, 1).toUpperCase());
         retval.append(tokenStr.substring(1));
         if (forceToLowercase && !" ".equals(tokenStr)) {
            // After the first non-space token, the rest of the input is appended in lowercase and
            // tokenizing stops, so only that word is capitalized.
            retval.append(input.substring(retval.length()).toLowerCase());
            break;
         }
      }

      return retval.toString();
   }

   /**
    * Removes all characters from the left side of the source string, if chars contains
    * any of these
    *
    * @param source the source string
    * @param chars  the characters
    * @return the new string (without the characters at the left-hand side)
    */
   public static String ltrim(final String source, final String chars) {
      if (source == null) {
         return null;
      }

      // chars must not be null. Example: ltrim("xxab", "x") gives "ab"; a source made only of
      // chars gives "".
      for (int i = 0; i < source.length(); i++) {
         if (chars.indexOf(source.charAt(i)) == -1) {
            return source.substring(i);
         } else {
            if (i + 1 == source.length()) {
               return "";
            }
         }
      }

      return source;
   }

   /**
    * Removes all occurrences of the given character from the left side of the source string.
    *
    * @param source the source string
    * @param removeChar  the character
    * @return the new string (without the characters at the left-hand side)
    */
   public static String ltrim(final String source, final char removeChar) {
      if (source == null) {
         return null;
      }

      for (int i = 0; i < source.length(); i++) {
         if (source.charAt(i) != removeChar) {
            return source.substring(i);
         } else {
            if (i + 1 == source.length()) {
               return "";
            }
         }
      }

      return source;
   }

   /**
    * Removes all occurrences of the given character from the right side of the source string.
    *
    * @param source the source string
    * @param removeChar  the character
    * @return the new string (without the characters at the right-hand side)
    */
   public static String rtrim(final String source, final char removeChar) {
      if (source == null) {
         return null;
      }

      int i = source.length() - 1;

      while (i >= 0 && source.charAt(i) == removeChar) {
         i--;
      }

      // If the result is less than 0, then we trimmed too much -> return ""
      return i < 0 ? "" : source.substring(0, i + 1);
   }

   /**
    * Removes all characters from the right side of the source string, if chars contains
    * any of these
    *
    * @param source the source string
    * @param chars  the characters
    * @return the new string (without the characters at the right-hand side)
    */
   public static String rtrim(final String source, final String chars) {
      // Unlike ltrim(String, String), a null chars argument returns null here.
      if (source == null || chars == null) {
         return null;
      }

      int i = source.length() - 1;
      while (i >= 0 && chars.indexOf(source.charAt(i)) >= 0) {
         i--;
      }

      // If the result is less than 0, then we trimmed too much -> return ""
      return i < 0 ? "" : source.substring(0, i + 1);
   }

   /**
    * Translates the source. Equivalent to the translate function in oracle. Chars in
    * the fromString must correspond to those in toString.
    *
    * @param source     the source
    * @param fromString the fromString characters
    * @param toString   the toString characters
    * @return the translated string
    */
   public static String translate(final String source, final String fromString, final String toString) {
      if (source == null) {
         return null;
      }
      if (fromString == null) {
         return source;
      }
      // When lengths differ or toString is null, characters of fromString without a counterpart in
      // toString are deleted. Example: translate("a-b", "-", "") gives "ab".
      if (toString == null || toString.length() != fromString.length()) {
         StringBuilder buf = new StringBuilder();
         for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // If a character occurs twice in fromString, its first position decides the
            // replacement.
            int idx = fromString.indexOf(c);
            if (idx == -1) {
               buf.append(c);
            } else {
               if (toString != null && idx < toString.length()) {
                  buf.append(toString.charAt(idx));
               }
            }
         }
         return buf.toString();
      }

      // With equal lengths every character has a counterpart, so replacing in place keeps the
      // length.
      char[] src = source.toCharArray();
      char[] to = toString.toCharArray();

      for (int j = 0; j < src.length; j++) {
         int idx = fromString.indexOf(src[j]);
         if (idx != -1) {
            src[j] = to[idx];
         }
      }

      return new String(src);
   }

   /**
    * Find the next closing bracket, skipping all text within ' or " quotes
    *
    * @param command    The text to search
    * @param openChar   The opening bracket character
    * @param closeChar  The closing bracket character
    * @param beginIndex The index of the opening bracket in the content string
    * @return -1 if no closing bracket was found, otherwise the index of the closing bracket
    */
   public static int findClosingBracket(final CharSequence command, final char openChar, final char closeChar, final int beginIndex) {
      if (command == null) {
         return -1;
      }

      // beginIndex must point at openChar; this is checked only when assertions are enabled.
      assert command.charAt(beginIndex) == openChar;
      int nestingLevel = 0;
      boolean bInstring = false;
      boolean bInQuote2 = false;
      for (int i = beginIndex + 1; i < command.length(); i++) {
         char ch = command.charAt(i);
         // One quote kind inside the other is plain text, and a doubled '' toggles twice, leaving
         // the state unchanged. Brackets inside quotes are ignored. Example: "(a,(b),')')" from
         // index 0 returns 10.
         if (ch == '\'') {
            if (!bInQuote2) {
               bInstring = !bInstring;
            }
         } else {
            if (ch == '"') {
               if (!bInstring) {
                  bInQuote2 = !bInQuote2;
               }
            } else {
               if (!bInstring && !bInQuote2) {
                  if (ch == openChar) {
                     nestingLevel++;
                  } else {
                     if (ch == closeChar) {
                        // Nested open brackets must be closed first; the first unmatched closing
                        // character is the result.
                        if (nestingLevel > 0) {
                           nestingLevel--;
                        } else {
                           return i;
                        }
                     }
                  }
               }
            }
         }
      }

      // If we get here without finding the closing paren then we simply didn't find a closing paren
      return -1;
   }


   /**
    * Returns the leading whitespaces of the input string.
    *
    * @param input the input string
    * @return the leading whitespaces
    */
   public static String getLeadingWhitespaces(final String input) {
      if (input == null) {
         return null;
      }

      // Without this check, input with no whitespace at all would make split return an empty
      // array. All-whitespace input is returned whole.
      if (input.length() > 0 && Character.isWhitespace(input.charAt(0))) {
         return input.split("\\S")[0];
      }

      return "";
   }

   /**
    * Creates a masked version of a orig statement depending on the flags: <br>
    * If {@link #MASK_SINGLE_QUOTED_STRINGS} is set, singled quoted strings
    * (character constants) will be masked.<br>
    * If {@link #MASK_DOUBLE_QUOTED_STRINGS} is set, double quoted strings
    * will be masked. <br>
    * If {@link #MASK_BRACKETS} is set, all content surrounded by parenthesis will
    * be masked. <br>
    * If {@link #MASK_TO_UPPERCASE} is set, all characters except in
    * strings and comments will be converted to uppercase. <br>
    * If {@link #MASK_SINGLE_LINE_COMMENTS} or {@link #MASK_MULTI_LINE_COMMENTS} is
    * set, comments will be masked, otherwise they will be not. <br>
    * Quoted strings are masked with '_', everything else with a space if
    * {@link #MASK_USE_SPACES} is set, otherwise with '\0'.
    *
    * @param input      the input string
    * @param flags the flags
    * @return the masked statement
    */
   public static String mask(final String input, final int flags) {
      // The result keeps the input's length and positions unless MASK_STOP_AT_SEMICOLON cuts it,
      // so indexes found in it apply to the input.
      if (input == null) {
         return null;
      }

      final boolean multiLineComment = (flags & MASK_MULTI_LINE_COMMENTS) != 0;
      final boolean singleLineComment = (flags & MASK_SINGLE_LINE_COMMENTS) != 0;
      final boolean maskSingleQuoted = (flags & MASK_SINGLE_QUOTED_STRINGS) != 0;
      final boolean maskDoubleQuoted = (flags & MASK_DOUBLE_QUOTED_STRINGS) != 0;
      final boolean brackets = (flags & MASK_BRACKETS) != 0;
      final boolean stopAtSemicolon = (flags & MASK_STOP_AT_SEMICOLON) != 0;
      final boolean toUpper = (flags & MASK_TO_UPPERCASE) != 0;
      final boolean toLower = (flags & MASK_TO_LOWERCASE) != 0;
      // '\0' is the default mask, so callers such as splitArgumentList can delete masked parts
      // with translate.
      final int maskWith = (flags & MASK_USE_SPACES) != 0 ? ' ' : '\0';
      final char commentChar = ((flags & MASK_JAVA_COMMENT_STYLE)) != 0 ? '/' : '-';

      int len = input.length();
      boolean inSingleQuoted = false, inDoubleQuoted = false;
      boolean inSingleLineComment = false, inMultiLineComment = false;
      char[] retvals = input.toCharArray();
      int inBrackets = 0; // Number of brackets we are currently within
      // Last index of the comment being skipped; every character up to it goes through the first
      // branch below.
      int skipUntil = -1;

      for (int i = 0; i < len; i++) {
         char c = retvals[i];
         // Within brackets, comments are masked even when the comment flags are not set.
         if (i <= skipUntil) {
            if (brackets && inBrackets > 0) {
               retvals[i] = (char) maskWith;
            } else if (inSingleLineComment) {
               if (singleLineComment) {
                  retvals[i] = (char) maskWith;
               }
            } else {
               if (inMultiLineComment) {
                  if (multiLineComment) {
                     retvals[i] = (char) maskWith;
                  }
               }
            }
            if (i == skipUntil) {
               // Stop masking
               inSingleLineComment = false;
               inMultiLineComment = false;
            }
         } else {
            // The quote delimiters themselves are never masked; a quote of the other kind inside a
            // string is content and gets '_'.
            if (c == '\'') {
               if (inDoubleQuoted) {
                  if (maskDoubleQuoted) {
                     retvals[i] = '_';
                  }
               } else {
                  inSingleQuoted = !inSingleQuoted;
               }
            } else {
               if (c == '"') {
                  if (inSingleQuoted) {
                     if (maskSingleQuoted) {
                        retvals[i] = '_';
                     }
                  } else {
                     inDoubleQuoted = !inDoubleQuoted;
                  }
               } else {
                  if (!inSingleQuoted && !inDoubleQuoted && !inSingleLineComment && !inMultiLineComment) {
                     // Test for -- style comments
                     if (c == commentChar && i < len - 1 && (retvals[i + 1] == commentChar)) {
                        // We found -- inline comment; find end of line
                        skipUntil = input.indexOf('\n', i + 1);
                        // skipUntil stops before the newline, so the newline is processed normally
                        // and is not masked. Without a newline, the range runs past the end.
                        if (skipUntil == -1) {
                           skipUntil = len + 1; // No newline found; skip to end
                        } else {
                           skipUntil--; // Keep newline, only skip comment
                        }
                        inSingleLineComment = true;
                        if (singleLineComment || (brackets && inBrackets > 0)) {
                           // Only the opening character is masked here; the rest of the comment is
                           // handled by the skip branch.
                           retvals[i] = (char) maskWith;
                        }
                     } else {
                        // Test for multi-line comment style
                        if (c == '/' && i < len - 1 && (retvals[i + 1] == '*')) {
                           // We found /* */ comment; find end of comment
                           skipUntil = input.indexOf("*/", i + 1);
                           if (skipUntil == -1) {
                              skipUntil = len + 1; // No end comment found; skip to end
                           }
                           skipUntil++; // Also skip the closing '/'
                           inMultiLineComment = true; // MultiLine
                           if (multiLineComment || (brackets && inBrackets > 0)) {
                              retvals[i] = (char) maskWith;
                           }
                        } else {
                           // Test parentheses
                           if (c == '(' && brackets) {
                              // The brackets themselves stay and only their content is masked. An
                              // unbalanced ')' is clamped, so the count never goes negative.
                              inBrackets++;
                           } else {
                              if (c == ')' && brackets) {
                                 inBrackets = Math.max(0, inBrackets - 1);
                              } else {
                                 // This check comes before bracket masking, so a semicolon inside
                                 // brackets also ends the result; text from the semicolon on is
                                 // dropped.
                                 if (stopAtSemicolon && c == ';') {
                                    return new String(retvals, 0, i);
                                 } else {
                                    // Other character
                                    if (inBrackets > 0 && brackets) {
                                       retvals[i] = (char) maskWith;
                                    } else {
                                       // Characters up to 'Z' (90) are uppercase or not letters
                                       // and stay as they are. Uppercase wins if both case flags
                                       // are set.
                                       if (toUpper && retvals[i] > 90) {
                                          retvals[i] = Character.toUpperCase(retvals[i]);
                                       } else {
                                          // Skips characters below 'A' (65) and those already in
                                          // 'a'..'z' (97..122).
                                          if (toLower && retvals[i] > 64 && (retvals[i] < 97 || retvals[i] > 122)) {
                                             retvals[i] = Character.toLowerCase(retvals[i]);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } else {
                     // Quoted text inside brackets is masked only by the quote flags, always with
                     // '_'.
                     if (maskSingleQuoted && inSingleQuoted || maskDoubleQuoted && inDoubleQuoted) {
                        // Inside of quotation and masking wanted
                        retvals[i] = '_';
                     }
                  }
               }
            }
         }
      }

      return new String(retvals, 0, len);
   }

   /**
    * Splits an argument list like: &lt;42, Color.blue, 'Hallo, Welt', (2,3,4,'x', 42)&gt;
    * into a List of values.
    *
    * @param input the input string
    * @return a list with splitted values
    */
   public static List<String> splitArgumentList(final String input) {
      if (input == null) {
         return Collections.emptyList();
      }

      List<String> retvals = new ArrayList<String>();

      // Comments are masked with '\0' and then deleted, so commas in comments do not split. The
      // appended '\0' flushes the last value.
      String translatedInput = translate(mask(input, MASK_COMMENTS), "\0", "");
      translatedInput += '\0';

      int startIndex = 0, parenLevel = 0;
      boolean inSingleQuoted = false, inDoubleQuoted = false;
      // Commas split only outside quotes and parentheses. Example: "42, 'a,b', (1,2)" gives [42,
      // 'a,b', (1,2)].
      for (int i = 0; i < translatedInput.length(); i++) {
         char ch = translatedInput.charAt(i);
         if (ch == '\'') {
            if (!inDoubleQuoted) {
               inSingleQuoted = !inSingleQuoted;
            }
         } else {
            if (ch == '"') {
               if (!inSingleQuoted) {
                  inDoubleQuoted = !inDoubleQuoted;
               }
            } else {
               if (!inSingleQuoted && !inDoubleQuoted) {
                  if (ch == '(') {
                     parenLevel++;
                  } else {
                     if (ch == ')') {
                        parenLevel--;
                     } else {
                        // Using parenLevel <= 0 lets commas split again after a stray ')'.
                        if ((ch == ',' && parenLevel <= 0) || ch == '\0') {
                           if (startIndex != i) {
                              String val = translatedInput.substring(startIndex, i);
                              // Replace tabs and line breaks by spaces
                              val = translate(val, "\t\n\r", "   ");
                              // Get rid of leading and trailing spaces
                              val = ltrim(val, ' ');
                              val = rtrim(val, ' ');
                              // Empty values, as from "a,,b", are dropped.
                              if (val.length() > 0) {
                                 retvals.add(val);
                              }
                           }
                           startIndex = i + 1;
                        }
                     }
                  }
               }
            }
         }
      }

      return retvals;
   }

   /**
    * Converts an byte array to a hex string with spaces for
    * clean display.
    *
    * @param buf The byte array
    * @return The byte array as a hex string with spaces for clean display.
    */
   public static String toHex(final byte[] buf) {
      if (buf == null) {
         return null;
      }
      if (buf.length == 0) {
         return "";
      }
      // Two hex digits per byte plus one space between bytes. Example: {0x0A, 0xFF} gives "0A FF",
      // of length 2 * 3 - 1 = 5.
      char[] retval = new char[buf.length * 3 - 1];
      Arrays.fill(retval, ' ');
      int posStart = 0;
      for (byte b : buf) {
         // Masking with 0xFF avoids negative indexes for bytes 0x80 and above.
         int c = b & 0xFF;
         retval[posStart++] = HEX[c >>> 4];
         retval[posStart++] = HEX[c & 0x0F];
         // Steps over the prefilled separating space.
         posStart++;
      }

      return new String(retval);
   }

   /**
    * Replaces the first match of a regular expression by the replacement text, padded
    * with the fill character to the length of the match.
    *
    * @param input    the input string
    * @param regexTxt the regular expression text
    * @param replacer  the replacement text
    * @param padchar   the fill character
    * @return the masked string
    */
   public static String mask(final String input, final String regexTxt, final String replacer, char padchar) {
      // Only the first match is replaced. If the replacement is longer than the match, no padding
      // is added and the result grows. Example: regex "abc" in "xabcx" with replacer "Z" and '_'
      // gives "xZ__x".
      Pattern pattern = Pattern.compile(regexTxt, Pattern.DOTALL);
      Matcher matcher = pattern.matcher(input);
      if (matcher.find()) {
         // Originals
         int start = matcher.start();
         int end = matcher.end();
         StringBuilder builder = new StringBuilder();
         if (start > 0) {
            builder.append(input.substring(0, start));
         }
         char[] bl = new char[Math.max(0, end - start - replacer.length())];
         Arrays.fill(bl, padchar);
         builder.append(replacer);
         builder.append(bl);
         if (end < input.length()) {
            builder.append(input.substring(end));
         }
         return builder.toString();
      }

      return input;
   }

   /**
    * Finds the next index within a statement which marks a non-whitespace. If there are whitespaces till the end of
    * the statement, str.length()+1 will be returned.
    *
    * @param str       the string
    * @param startPos the index of the string str in which the search shall be started
    * @return a position > str.length() if nothing was found; otherwise the position
    * of the first non-whitespace
    */
   public static int findNextNonWhitespace(final String str, final int startPos) {
      // Any character up to 0x20 counts as whitespace, control characters included. Example: ("ab
      // ", 2) returns 5, one past the length.
      int maxIdx = str.length();

      for (int i = startPos; i < maxIdx; i++) {
         char ch = str.charAt(i);
         if (ch > 0x20) {  // No Control character *And* no space
            return i;
         }
      }

      // Nothing found; return str.length() + 1
      return maxIdx + 1;
   }

   /**
    * Determines whether the input string is empty or null.
    *
    * @param input the string which should be checked
    * @return true, if input is null or has a length of 0
    */
   public static boolean isEmpty(final String input) {
      return (input == null || input.length() == 0);
   }

   /**
    * Gets the String representation of the given object or <tt>""</tt> if obj is <tt>null</tt>.
    *
    * @param obj the object
    * @return the string representation of the object.
    */
   public static String valueOf(final Object obj) {
      return (obj == null) ? "" : obj.toString();
   }

   /**
    * Counts the occurrences of a given character within an input string.
    *
    * @param input the input string
    * @param character the character to count
    * @return the number of occurrences
    */
   public static int indexOfCount(final String input, final char character) {
      int count = 0;

      // input must not be null. The result is a count, not an index.
      for (int i = 0, len = input.length(); i < len; i++) {
         if (input.charAt(i) == character) {
            count++;
         }
      }

      return count;
   }

   /**
    * Converts a string to an integer array.
    *
    * @param state The string to convert. The items are separated by File.pathSeparatorChar or line breaks.
    * @return The state as integer array.
    */
   public static int[] stringToIntArray(final String state) {
      // The separator is File.pathSeparatorChar, which differs between platforms. StringTokenizer
      // skips empty tokens, so the trailing separator from intArrayToString is harmless. A
      // non-numeric item throws NumberFormatException.
      StringTokenizer st = new StringTokenizer(state, File.pathSeparatorChar + "\n\r");
      int cnt = st.countTokens();
      int[] retval = new int[cnt];
      for (int i = 0; i < cnt; i++) {
         retval[i] = Integer.parseInt(st.nextToken());
      }

      return retval;
   }

   /**
    * Converts a given integer array state to a string . Each item is followed by the File.pathSeparatorChar
    *
    * @param state The state to be converted to a String.
    * @return A String with the state to save to a file or property.
    */
   public static String intArrayToString(final int[] state) {
      StringBuilder sb = new StringBuilder("");
      for (int anInt : state) {
         // Example on platforms using ':': {1, 2} gives "1:2:".
         sb.append(anInt).append(File.pathSeparatorChar);
      }
      return sb.toString();
   }

   /**
    * Reads a stream as string.
    *
    * @param in InputStream.
    * @return String.
    * @throws Exception if an error occurs.
    */
   public static String inputStreamToString(InputStream in)
      throws Exception {

      // Decodes with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder sb = new StringBuilder();
      String line = null;

      while((line = reader.readLine()) != null) {
         // Every line, the last included, ends with "\n"; "\r\n" line ends become "\n".
         sb.append(line + "\n");
      }

      // The stream is closed here once the last line has been read.
      in.close();

      return sb.toString();
   }
}
