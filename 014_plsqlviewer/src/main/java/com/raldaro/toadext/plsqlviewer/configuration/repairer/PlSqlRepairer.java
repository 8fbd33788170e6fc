/*
 * Computes syntax coloring for a PL/SQL document region and records hyperlink positions alongside
 * it. createPresentation tokenizes the region text and colors literals, labels, numbers and
 * keywords directly. It passes the remaining words to highlightName, which resolves them first
 * against procedures declared in the parsed source, then against schema objects, synonyms, package
 * methods and sequence pseudo-columns of the logged-on connection. Styles collect in a
 * StyleRangeList that is applied to the presentation at the end, and the hyperlinks found replace
 * the positions stored in the document for that region. The declared-procedure map, its name
 * offsets and the cache of unresolved names persist across calls and are reset only when a
 * different TextPresentation object arrives; setDocument must be called before the first repair.
 */
package com.raldaro.toadext.plsqlviewer.configuration.repairer;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IParentUnit;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.PlSqlKeywords;
import com.raldaro.toadext.core.parser.Procedure;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.MTrigger;
import com.raldaro.toadext.plsqlviewer.configuration.PlSqlConfiguration;
import com.raldaro.toadext.plsqlviewer.hyperlinks.PlSqlHyperlinkPosition;
import com.raldaro.toadext.plsqlviewer.pldoc.FileInfo;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;

public class PlSqlRepairer implements IPresentationRepairer {
   private static final Logger logger = Logger.getLogger(PlSqlRepairer.class);

   static final String COLOR_CONSTANTS = "com.raldaro.toadext.plsql.theme.CONSTANT";
   static final String COLOR_OBJECTS = "com.raldaro.toadext.plsql.theme.OBJECT";
   static final String COLOR_PROCEDURES = "com.raldaro.toadext.plsql.theme.PROCEDURE";
   static final String COLOR_LABELS = "com.raldaro.toadext.plsql.theme.LABEL";
   static final String COLOR_INTRINSICS = "com.raldaro.toadext.plsql.theme.INTRINSIC";
   static final String COLOR_KEYWORDS = "com.raldaro.toadext.plsql.theme.KEYWORD";
   static final String COLOR_ERROR_CONSTANTS = "com.raldaro.toadext.plsql.theme.ERROR_CONSTANT";
   static final String COLOR_DATATYPES = "com.raldaro.toadext.plsql.theme.DATATYPE";

   /**
    * Order matters here: entry 0 is colored only when the next non-blank character is '(' as in a
    * call, and entries 0 and 1 also get a hyperlink to an HTML help page named after the
    * lowercased word.
    */
   private static final KeywordList[] keywords = new KeywordList[] {
         new KeywordList(PlSqlKeywords.INTRINSICS1, COLOR_INTRINSICS, SWT.NORMAL),
         new KeywordList(PlSqlKeywords.INTRINSICS2, COLOR_INTRINSICS, SWT.NORMAL), new KeywordList(PlSqlKeywords.KEYWORDS, COLOR_KEYWORDS, SWT.NORMAL),
         new KeywordList(PlSqlKeywords.DATATYPES, COLOR_DATATYPES, SWT.NORMAL), new KeywordList(PlSqlKeywords.ERROR_CONSTANTS, COLOR_ERROR_CONSTANTS, SWT.NORMAL),
         new KeywordList(PlSqlKeywords.CURSOR_ATTR, COLOR_INTRINSICS, SWT.NORMAL), new KeywordList(Collections.singleton("'"), COLOR_CONSTANTS, SWT.NORMAL) };

   /**
    * Passed to StringTokenizer with returnDelims true, so each delimiter comes back as its own
    * one-character token and the summed token lengths give exact positions in the text.
    */
   private static final String DELIMITERS = " \r\t\n+-*/,()|';:=<>%!"; //$NON-NLS-1$

   private IDocument document;
   /**
    * Region text with quoted strings masked; indexes into it are relative to the region start, and
    * offset converts them to document positions.
    */
   private char[] src;
   private int offset;
   private TextPresentation presentation;
   private final IPlSqlSourceViewer sourceViewer;
   /**
    * Procedures declared in the parsed source, keyed by exact name and built lazily by
    * getTargetMap; null means not built yet.
    */
   private Map<String, INamedUnit> targetMap;
   /**
    * Names that failed to resolve, so later occurrences in the same presentation skip the database
    * lookups.
    */
   private final Set<String> targetCache = new HashSet<String>();
   /**
    * Absolute document offsets of procedure names at their declarations, used to avoid linking a
    * declaration to itself.
    */
   private final Set<Integer> namePositions = new HashSet<Integer>();
   /**
    * Hyperlinks found during the current call; merged into the document and then cleared by
    * updateHyperlinkPositions.
    */
   private final Set<PlSqlHyperlinkPosition> hyperlinks = new HashSet<PlSqlHyperlinkPosition>();
   private StyleRangeList styleRanges;
   private final ColorRegistry colorRegistry;

   public PlSqlRepairer(IPlSqlSourceViewer sourceViewer) {
      super();
      this.sourceViewer = sourceViewer;
      colorRegistry = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();
   }

   @Override
   public void createPresentation(TextPresentation presentation, ITypedRegion region) {
      long time = System.currentTimeMillis();
      presentation.setDefaultStyleRange(new StyleRange(region.getOffset(), region.getLength(), null, null));

      offset = region.getOffset();

      // The caches describe one presentation; a new presentation object means the source may have
      // changed, so the map and both sets are rebuilt.
      if (this.presentation != presentation) {
         this.presentation = presentation;
         targetMap = null;
         targetCache.clear();
         namePositions.clear();
      }

      String pure;
      try {
         // Replacing the range operator with two delimiters of equal length keeps every offset
         // unchanged and splits, e.g., 1..10 into 1, +, +, 10 instead of one dotted name.
         pure = document.get(region.getOffset(), region.getLength()).replace("..", "++");
         src = Str.mask(pure, Str.MASK_QUOTED_STRINGS).toCharArray();
      } catch (BadLocationException e) {
         return;
      }

      styleRanges = new StyleRangeList(src);

      StringTokenizer tokenizer = new StringTokenizer(new String(src), DELIMITERS, true);
      int index = 0;
      int endIndex = 0;
      while (tokenizer.hasMoreTokens()) {
         String token = tokenizer.nextToken();
         int len = token.length();
         // Tokens come from the masked text but are re-read from the unmasked text at the same
         // position, which relies on both having the same length.
         token = pure.substring(index, index + len);

         // endIndex marks the end of a span already styled as a whole, such as a string literal or
         // a label; tokens inside it are skipped.
         if (index >= endIndex) {
            switch (src[index]) {
            case '%':
               if (tokenizer.hasMoreTokens()) {
                  // Joins a cursor attribute with its percent sign, e.g. %ROWTYPE, so it can match
                  // a keyword list; len grows so index advances past both tokens.
                  token = '%' + tokenizer.nextToken();
                  len = token.length();
               }
               break;
            case '\'':
               // findChar returns the position after the closing quote, or the region end if the
               // literal is unterminated.
               endIndex = findChar('\'', index);
               styleRanges.add(index, endIndex - index, colorRegistry.get(COLOR_CONSTANTS), SWT.NORMAL);
               break;
            case '<':
               if (getChar(index + 1) == '<') {
                  // Searches the whole document for the closing >>. If it is missing, indexOf
                  // gives -1 and end becomes 1 - offset, at most 1, so the label runs to the end
                  // of the document; a found >> lies after index + offset, so end is then at least
                  // 3.
                  int end = document.get().indexOf(">>", index + offset + 1) + 2 - offset;
                  endIndex = end <= 1 ? document.getLength() - offset : end;
                  styleRanges.add(index, endIndex - index, colorRegistry.get(COLOR_LABELS), SWT.ITALIC);
               }
               break;
            }
         }

         if (index >= endIndex) {
            char ch = src[index];
            if (ch != ' ' && ch != '\n') {
               boolean isHighlighted = false;

               // Tokens starting with a digit or dot are numbers only if isNumber accepts them,
               // e.g. 3.14 but not 1.2.3.
               if (ch >= '0' && ch <= '9' || ch == '.') {
                  if (isNumber(token)) {
                     styleRanges.add(index, len, colorRegistry.get(COLOR_CONSTANTS), SWT.NORMAL);
                     isHighlighted = true;
                  }
               }

               // Keywords and local procedure names are single words longer than one character;
               // dotted names are left to the block below.
               if (!isHighlighted && token.indexOf('.') == -1 && len > 1) {
                  String val = token.toLowerCase(Locale.US);

                  for (int j = 0; j < keywords.length && !isHighlighted; j++) {
                     if (keywords[j].hit(val) && (j > 0 || nextNoneWhitespace(index + len) == '(')) {
                        styleRanges.add(index, len, colorRegistry.get(keywords[j].color), keywords[j].style);
                        isHighlighted = true;
                        // Only the two intrinsic function lists get a help-page link.
                        if (j < 2) {
                           hyperlinks.add(new PlSqlHyperlinkPosition(index + offset, len, new FileInfo(val + ".html")));
                        }
                     }
                  }

                  if (!isHighlighted) {
                     // Not a keyword, so try a procedure declared in this source or a database
                     // object.
                     isHighlighted = highlightName(token, index);
                  }
               }

               // Second attempt, mainly for dotted names; bind variables after a colon are left
               // alone. A dotless word that already failed here is now in targetCache, so the
               // repeat call returns at once.
               if (!isHighlighted && DELIMITERS.indexOf(ch) == -1 && (index == 0 || src[index - 1] != ':')) {
                  // trailing dots are dropped before the name is looked up
                  String name = Str.rtrim(token, '.');

                  if (highlightName(name, index)) {
                     endIndex = index + len;
                  }
               }
            }
         }
         index += len;
      }

      // Ranges were collected relative to the region; apply shifts them to document offsets.
      styleRanges.apply(presentation, offset);
      updateHyperlinkPositions(region);

      logger.debug("repair " + region.getOffset() + " " + region.getLength() + " " + region.getType() + " "
            + (System.currentTimeMillis() - time) + " ms");
   }

   /**
    * Returns 0 past the end of the region, so lookahead at the last character needs no bounds
    * check.
    */
   private char getChar(int index) {
      try {
         return src[index];
      } catch (IndexOutOfBoundsException e) {
         return 0;
      }
   }

   /**
    * Scans forward from index + 1 and returns the position just after the next ch, or the length
    * of src when none follows.
    */
   private int findChar(char ch, int index) {
      int len = src.length;
      for (int j = index + 1; j < len; j++) {
         if (src[j] == ch) {
            return j + 1;
         }
      }
      return len;
   }

   /**
    * Reconciles stored hyperlink positions inside the region with those found now: equal ones are
    * kept, stale ones removed and new ones added. The loop stops at the first position beyond the
    * region, relying on the document returning positions in offset order.
    */
   private void updateHyperlinkPositions(ITypedRegion region) {
      int startOffset = region.getOffset();
      int endOffset = startOffset + region.getLength();
      try {
         for (Position pos : document.getPositions(PlSqlConfiguration.HYPERLINK_CATEGORY)) {
            if (pos.offset >= endOffset) {
               break;
            }
            if (pos.offset >= startOffset) {
               if (hyperlinks.contains(pos)) {
                  hyperlinks.remove(pos);
               } else {
                  document.removePosition(PlSqlConfiguration.HYPERLINK_CATEGORY, pos);
               }
            }
         }

         for (PlSqlHyperlinkPosition plHyperlinkPosition : hyperlinks) {
            document.addPosition(PlSqlConfiguration.HYPERLINK_CATEGORY, plHyperlinkPosition);
         }
      } catch (BadPositionCategoryException e) {
      } catch (BadLocationException e) {
      }

      // Clears the set so the next repair starts empty, also when an exception ended the update
      // early.
      hyperlinks.clear();
   }

   /**
    * Resolves a possibly dotted name to a declared procedure or a database object and styles it;
    * without a logged-on connection it always returns false.
    */
   private boolean highlightName(String name, int index) {
      boolean isHighlighted = false;
      IMConnection connection = getConnection();
      if (connection != null && connection.isLoggedOn()) {
         if (targetCache.contains(name)) {
            return false;
         }

         String fullName = OraUtil.readName(name);
         if ("".equals(fullName)) {
            return false;
         }

         OraUtil.OraName dbName = new OraUtil.OraName(fullName);
         OraUtil.OraName.Token[] tokens = dbName.getTokens();

         // Names across database links or with more than three parts are never resolved and are
         // cached as misses.
         if (dbName.getDatabaseLink() != null || tokens.length > 3) {
            targetCache.add(name);
            return false;
         }

         // A single word may name a procedure declared in this source, which takes precedence over
         // database objects.
         if (tokens.length == 1) {
            isHighlighted = findAndHighlightNamedRegion(index, tokens[0].toString());
            if (isHighlighted) {
               return true;
            }
         }

         switch (tokens.length) {
         case 1:
            isHighlighted = findAndHighlightModel(index, null, tokens[0], null);
            break;
         case 2:
            // ambiguous - could be schema.dbo or dbo.member
            isHighlighted = findAndHighlightModel(index, null, tokens[0], tokens[1]);
            if (!isHighlighted) {
               isHighlighted = findAndHighlightModel(index, tokens[0], tokens[1], null);
            }
            break;
         case 3:
            isHighlighted = findAndHighlightModel(index, tokens[0], tokens[1], tokens[2]);
            break;
         }

         if (!isHighlighted) {
            targetCache.add(name);
         }
         return isHighlighted;

      }
      return false;
   }

   /**
    * Links a use of a locally declared procedure to its declaration; the declaration itself counts
    * as highlighted but gets neither link nor color.
    */
   private boolean findAndHighlightNamedRegion(int index, String name) {
      Map<String, INamedUnit> targets = getTargetMap(sourceViewer.getParser());
      IRegion region = getTargetRegion(targets, name);
      if (region == null) {
         return false;
      }
      if (isBeginOfRegionName(offset + index)) { // no hyperlink on the declaration of that particular region
         return true;
      }

      hyperlinks.add(new PlSqlHyperlinkPosition(index + offset, region.getLength(), region));
      // The length is that of the declared name, which matches the token because the map lookup
      // uses the exact name.
      styleRanges.add(index, region.getLength(), colorRegistry.get(COLOR_PROCEDURES), SWT.NORMAL);
      return true;
   }

   /**
    * Built once per presentation from the parser's statements and reused until createPresentation
    * resets targetMap.
    */
   Map<String, INamedUnit> getTargetMap(IPlSqlParser parser) {
      if (targetMap == null) {
         List<SqlStatement> parts = parser.getStatements();
         targetMap = new HashMap<String, INamedUnit>();
         findTargets(parts.toArray(new SqlStatement[parts.size()]));
      }

      return targetMap;
   }

   /**
    * Walks the unit tree depth first, descending into children before recording the unit itself;
    * when two procedures share a name, the one visited last stays in the map.
    */
   private void findTargets(IPlSqlUnit[] parts) {
      for (IPlSqlUnit part : parts) {
         if (part instanceof IParentUnit) {
            findTargets(((IParentUnit) part).getChildUnits());
         }

         if (part instanceof Procedure) {
            INamedUnit target = (INamedUnit) part;

            targetMap.put(target.getName(), target);
            namePositions.add(target.getNameOffset() + part.getOffset());
         }
      }
   }

   IRegion getTargetRegion(Map<String, INamedUnit> targets, String name) {
      INamedUnit target = targets.get(name);
      if (target == null) {
         return null;
      }
      // The region covers the procedure name at its declaration, in document offsets.
      return new Region(target.getOffset() + target.getNameOffset(), target.getName().length());
   }

   boolean isBeginOfRegionName(int offset) {
      return namePositions.contains(offset);
   }

   /**
    * Looks up objectName in the given schema, or the current one when schemaName is null, falling
    * back to the user's private and then public synonyms; triggers and database links are
    * rejected. With a memberName only packages and sequences qualify, and any other object type
    * returns false, which lets a two-part name be retried as schema.object.
    */
   private boolean findAndHighlightModel(int index, OraUtil.OraName.Token schemaName, OraUtil.OraName.Token objectName,
         OraUtil.OraName.Token memberName) {
      IMConnection connection = getConnection();
      IMSchema schema = schemaName == null ? connection.getCurrentSchema() : connection.getSchema(schemaName.toString());
      if (schema == null) {
         return false;
      }
      INamedModel model = schema.getObjectMap().get(objectName.toString());
      Object member = null;
      Color color = null;

      if (model == null) {
         MSynonym synonym = connection.getUser().getSynonyms().get(objectName.toString());
         if (synonym == null) {
            synonym = connection.getPublicSynonyms().get(objectName.toString());
         }
         if (synonym != null) {
            model = synonym.getDBO();
         }
      }

      if (model == null || model instanceof MTrigger || model instanceof IMDatabaseLink) {
         return false;
      }

      if (memberName != null) {
         if (model instanceof IMPackage) {
            // A missing method leaves member null, so only the package name is styled and the call
            // still returns true.
            member = ((IMPackage) model).getMethod(memberName.toString());
            color = colorRegistry.get(COLOR_PROCEDURES);
         } else if (model instanceof IMSequence) {
            String val = memberName.toString();
            if ("NEXTVAL".equals(val)) {
               member = "NEXTVAL";
            } else if ("CURRVAL".equals(val)) {
               member = "CURRVAL";
            } else {
               return false;
            }
            color = colorRegistry.get(COLOR_INTRINSICS);
         } else {
            return false;
         }
      }

      hyperlinks.add(new PlSqlHyperlinkPosition(index + objectName.getOffset() + offset, objectName.getLength(), model));
      styleRanges.add(index + objectName.getOffset(), objectName.getLength(), colorRegistry.get(COLOR_OBJECTS), SWT.NORMAL);

      if (member != null) {
         if (member instanceof AbstractDBO) {
            AbstractDBO mem = (AbstractDBO) member;
            hyperlinks.add(new PlSqlHyperlinkPosition(index + memberName.getOffset() + offset, memberName.getLength(), mem));
            styleRanges.add(index + memberName.getOffset(), memberName.getLength(), color, SWT.NORMAL);
         } else {
            // Sequence pseudo-columns start just after the object name and its dot, e.g.
            // SEQ.NEXTVAL at index 10, with the object at token offset 0, gives start 14 and
            // length 7.
            index += objectName.getOffset() + objectName.getLength() + 1;
            styleRanges.add(index, ((String) member).length(), color, SWT.NORMAL);
         }
      }
      return true;
   }

   /**
    * Accepts digits with at most one dot, e.g. 12 and 3.14 but not 1.2.3 or 1e5.
    */
   private boolean isNumber(String text) {
      boolean hasDot = false;
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (ch == '.') {
            if (hasDot) {
               return false; // stop if two dots occur
            }
            hasDot = true;
         }
         if (ch < '0' || ch > '9') {
            if (ch != '.') {
               return false; // can't be a number - stop immediately
            }
         }
      }
      return true;
   }

   /**
    * Returns the first character above a space from index on, or 0 at the end of the region; used
    * to check for an opening parenthesis after a word.
    */
   private char nextNoneWhitespace(int index) {
      for (int i = index; i < src.length; i++) {
         if (src[i] > ' ') {
            return src[i];
         }
      }
      return 0;
   }

   @Override
   public void setDocument(IDocument document) {
      this.document = document;
   }

   private IMConnection getConnection() {
      return sourceViewer.getConnection();
   }

}
