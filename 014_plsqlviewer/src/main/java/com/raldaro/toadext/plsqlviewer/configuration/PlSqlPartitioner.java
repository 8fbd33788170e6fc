/*
 * Splits a PL/SQL document into typed partitions and keeps them as document positions under
 * PLSQL_PARTITION_CATEGORY. On connect and on every change, scan reparses the full text with the
 * viewer's parser. For each language region it finds comments with a small character scanner and
 * fills the gaps with the region's base type, DEFAULT for PL/SQL and PLSQL_JAVA for Java. The new
 * list is compared with the stored positions: stale ones are removed, new ones added, and the span
 * of that difference is returned as the changed region. getPartition, getContentType and
 * computePartitioning then answer from the stored positions only.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import com.raldaro.toadext.core.parser.LanguageType;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitionerExtension;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.TypedRegion;

public class PlSqlPartitioner
  implements IDocumentPartitioner, IDocumentPartitionerExtension
{
  public static final String PLSQL_MULTILINE_COMMENT = "__plsql_multiline_comment";
  public static final String PLSQL_SINGLELINE_COMMENT = "__plsql_singleline_comment";
  public static final String PLSQL_DOC = "__plsql_doc";
  public static final String PLSQL_STRING = "__plsql_string";
  public static final String PLSQL_JAVA = "_plsql_java";
  public static final String PLSQL_JAVA_MULTILINE_COMMENT = "__plsql_java_multiline_comment";
  public static final String PLSQL_JAVA_DOC = "__plsql_java_doc";
  public static final String[] PLSQL_LEGAL_CONTENT_TYPES = { IDocument.DEFAULT_CONTENT_TYPE, PLSQL_MULTILINE_COMMENT, PLSQL_SINGLELINE_COMMENT, PLSQL_JAVA_MULTILINE_COMMENT, PLSQL_JAVA_DOC, PLSQL_DOC, PLSQL_STRING, PLSQL_JAVA };

  public static final String PLSQL_PARTITION_CATEGORY = "plsql_category";
  /**
   * Sorts positions by start offset; the subtraction cannot overflow for document offsets, which
   * are non-negative.
   */
  private static final Comparator<Position> positionComparator = new Comparator<Position>()
  {
    public int compare(Position p1, Position p2)
    {
      return p1.getOffset() - p2.getOffset();
    }
  };
  private IDocument document;
  /**
   * One DefaultPositionUpdater per category; documentChanged2 runs them itself before rescanning.
   */
  private final Map<String, IPositionUpdater> positionUpdaters = new HashMap<String, IPositionUpdater>();

  private final IPlSqlSourceViewer viewer;

  /**
   * The comments list is cleared for each region, while partitions collects results for every
   * region. Region offsets index into the full text, which is why each region's source is cut out
   * of sql.
   */
  private IRegion scan()
  {
    List<Position> comments = new ArrayList<Position>();
    List<Position> partitions = new ArrayList<Position>();
    String sql = this.document.get();
    this.viewer.getParser().parse(sql);
    for (Region r : (List<Region>) (List) this.viewer.getParser().getLanguageRegions())
    {
      comments.clear();
      int start = r.getOffset();
      String s = sql.substring(start, start + r.getLength());
      if (r.getType() == LanguageType.JAVA) {
        comments.addAll(getCommentPositions(s, start, '/'));
        partitions.addAll(createPartitionPositions(comments, r, PLSQL_JAVA));
      } else {
        comments.addAll(getCommentPositions(s, start, '-'));
        partitions.addAll(createPartitionPositions(comments, r, IDocument.DEFAULT_CONTENT_TYPE));
      }
    }

    return updatePartitions(partitions);
  }

  /**
   * Fills a region with its comments and, between them, partitions of the given type. Example: a
   * region at 0 with length 30 and one comment at 10 with length 5 yields [0,10) of the base type,
   * the comment [10,15), and [15,30) of the base type. Comments are expected to lie inside the
   * region without overlapping.
   */
  private List<Position> createPartitionPositions(List<Position> comments, Region r, String contentType) {
    List<Position> partitions = new ArrayList<Position>();
    int length = r.getLength();
    int start = r.getOffset();
    Collections.sort(comments, positionComparator);
    for (Position pos : comments) {
      if (pos.getOffset() != start) {
        partitions.add(new Partition(start, pos.getOffset() - start, contentType));
      }
      partitions.add(pos);
      start = pos.getOffset() + pos.getLength();
    }

    if (start < r.getOffset() + length) {
      partitions.add(new Partition(start, r.getOffset() + length - start, contentType));
    }
    return partitions;
  }

  private List<Position> getCommentPositions(String str, int startPos, char commentType)
  {
    ArrayList comments1 = new ArrayList();
    if (str == null) {
      return null;
    }
    int pos = 0;
    int length = str.length();

    boolean inLiteral = false;
    boolean inLiteral2 = false;
    boolean inComment = false;
    boolean inMultiComment = false;
    int commentStart = -1;
    String tokenType = null;
    int commentEnd = -1;
    char[] charArray = str.toCharArray();
    while (pos < length)
    {
      char current = charArray[pos];
      // commentEnd is the inclusive last index of the open comment; reaching it emits the comment,
      // and that character is not examined for quotes or new comments.
      if (pos == commentEnd) {
        addCommentPositions(comments1, commentStart, tokenType, startPos, pos);
        inComment = false;
        inMultiComment = false;
        commentStart = -1;
      }
      else if (pos > commentEnd)
        if (current == '\'') {
          if (!inLiteral2) {
            inLiteral = !inLiteral;
          }
        }
        else if (current == '"') {
          if (!inLiteral) {
            inLiteral2 = !inLiteral2;
          }
        }
        else if ((!inLiteral) && (!inLiteral2) && (!inComment) && (!inMultiComment))
        {
          // A line comment runs through its '\n' and one following '\r'. Example: "x -- a\ny" has
          // its newline at 6, so at pos 6 the comment gets length 6-2+1=5, covering "-- a\n".
          // Without a newline commentEnd becomes length, which the loop never reaches, so the
          // final call closes it.
          if ((current == commentType) && (pos < length - 1) && (charArray[(pos + 1)] == commentType))
          {
            commentStart = pos;
            commentEnd = str.indexOf('\n', pos + 1);
            if (commentEnd == -1)
              commentEnd = length;
            else if ((commentEnd < length - 1) && (charArray[(commentEnd + 1)] == '\r'))
            {
              commentEnd++;
            }
            inComment = true;
            tokenType = PLSQL_SINGLELINE_COMMENT;
          }
          else if ((current == '/') && (pos < length - 1) && (charArray[(pos + 1)] == '*')) {
            commentStart = pos;
            commentEnd = str.indexOf("*/", pos + 1);
            if (commentEnd == -1)
              commentEnd = length;
            commentEnd++;
            inMultiComment = true;
            if ((pos < length - 2) && (charArray[(pos + 2)] == '*'))
              tokenType = PLSQL_DOC;
            else {
              tokenType = PLSQL_MULTILINE_COMMENT;
            }
          }

        }

      pos++;
    }
    // Closes a comment still open at the end of the text; after a normally closed comment
    // commentStart is -1, so nothing is added.
    addCommentPositions(comments1, commentStart, tokenType, startPos, length - 1);
    return comments1;
  }

  /**
   * pos is an inclusive end index, hence the +1 in the length.
   */
  private void addCommentPositions(List<Position> comments, int commentStart, String tokenType, int startPos, int pos) {
    if (commentStart != -1) {
      comments.add(new Partition(commentStart + startPos, pos - commentStart + 1, tokenType));
    }

  }

  /**
   * Combines the removed and added spans into one changed region, or returns null when neither
   * list changed. Each new partition for which overlapsWith(begin, end) holds then stretches the
   * region to its full extent.
   */
  private IRegion updatePartitions(List<Position> partitionPositions)
  {
    IRegion r1 = removePartitions(partitionPositions);
    IRegion r2 = addPartitions(partitionPositions);

    int begin;
    int end;
    if ((r2 != null) && (r1 != null)) {
      begin = Math.min(r1.getOffset(), r2.getOffset());
      end = Math.max(r1.getOffset() + r1.getLength(), r2.getOffset() + r2.getLength());
    }
    else
    {
      if (r1 != null) {
        begin = r1.getOffset();
        end = begin + r1.getLength();
      }
      else if (r2 != null) {
        begin = r2.getOffset();
        end = begin + r2.getLength();
      }
      else {
        return null;
      }
    }

    for (Position position : partitionPositions) {
      if (position.overlapsWith(begin, end)) {
        begin = Math.min(position.getOffset(), begin);
        end = Math.max(position.getOffset() + position.getLength(), end);
      }
    }

    return new org.eclipse.jface.text.Region(begin, end - begin);
  }

  private IRegion addPartitions(List<Position> partitionPositions) {
    List<Position> newPartitions = new ArrayList<Position>(partitionPositions);
    // Partitions equal to a stored one (same offset, length and type) are already present and are
    // not added again.
    newPartitions.removeAll(new HashSet<Position>(Arrays.asList(getPartitionPositions())));
    int begin = Integer.MAX_VALUE;
    int end = 0;
    try {
      for (Position position : newPartitions) {
        begin = Math.min(position.getOffset(), begin);
        end = Math.max(position.getOffset() + position.getLength(), end);
        this.document.addPosition(PLSQL_PARTITION_CATEGORY, position);
      }
    }
    catch (BadLocationException e)
    {
    }
    catch (BadPositionCategoryException e)
    {
    }

    // end stays 0 only when nothing was added, which signals no added span.
    return end == 0 ? null : new org.eclipse.jface.text.Region(begin, end - begin);
  }

  private IRegion removePartitions(List<Position> partitionPositions) {
    List<Position> existingPartitions = new ArrayList<Position>(Arrays.asList(getPartitionPositions()));
    // Stored positions with no equal in the new list are stale; after the position updaters shift
    // them, any whose offset, length or type differs from the rescan result is removed.
    existingPartitions.removeAll(new HashSet<Position>(partitionPositions));
    int begin = Integer.MAX_VALUE;
    int end = 0;
    try {
      for (Position position : existingPartitions) {
        begin = Math.min(position.getOffset(), begin);
        end = Math.max(position.getOffset() + position.getLength(), end);
        this.document.removePosition(PLSQL_PARTITION_CATEGORY, position);
      }
    }
    catch (BadPositionCategoryException e) {
    }
    return end == 0 ? null : new org.eclipse.jface.text.Region(begin, end - begin);
  }

  public PlSqlPartitioner(IPlSqlSourceViewer viewer) {
    this.viewer = viewer;
  }

  /**
   * Both categories must exist before scan adds positions; the hyperlink category is only created
   * and kept up to date here.
   */
  public void connect(IDocument doc)
  {
    this.document = doc;
    createPositionUpdater(PLSQL_PARTITION_CATEGORY);
    createPositionUpdater(PlSqlConfiguration.HYPERLINK_CATEGORY);
    doc.setDocumentPartitioner(this);
    scan();
  }

  private void createPositionUpdater(String category) {
    this.document.addPositionCategory(category);
    this.positionUpdaters.put(category, new DefaultPositionUpdater(category));
  }

  public void disconnect() {
    if (this.document != null) {
      this.document.setDocumentPartitioner(null);
      for (Map.Entry entry : this.positionUpdaters.entrySet()) {
        this.document.removePositionUpdater((IPositionUpdater)entry.getValue());
        try {
          this.document.removePositionCategory((String)entry.getKey());
        }
        catch (BadPositionCategoryException e)
        {
        }
      }
    }
    this.document = null;
    // Reparsing an empty string clears the parser's state from the detached document.
    this.viewer.getParser().parse("");
  }

  public void documentAboutToBeChanged(DocumentEvent event)
  {
  }

  public String[] getLegalContentTypes()
  {
    return PLSQL_LEGAL_CONTENT_TYPES;
  }

  public String getContentType(int offset) {
    return getPartition(offset).getType();
  }

  /**
   * Collects stored partitions that overlap the range, then clips the first and last to it.
   * Example: partitions [0,10) and [10,30) with offset 5 and length 10 give [5,10) and [10,15).
   */
  public ITypedRegion[] computePartitioning(int offset, int length)
  {
    ArrayList regions = new ArrayList();
    for (Position position : getPartitionPositions()) {
      if (position.overlapsWith(offset, length)) {
        regions.add(new TypedRegion(position.getOffset(), position.getLength(), ((TypedPosition)position).getType()));
      }
    }

    for (int i = 0; i < regions.size(); i++) {
      ITypedRegion region = (ITypedRegion)regions.get(i);
      if (offset > region.getOffset()) {
        regions.set(i, new TypedRegion(offset, region.getLength() - (offset - region.getOffset()), region.getType()));
        region = (ITypedRegion)regions.get(i);
      }

      int regionEnd = region.getOffset() + region.getLength();
      int end = offset + length;
      if (end > regionEnd) continue;
      regions.set(i, new TypedRegion(region.getOffset(), region.getLength() - (regionEnd - end), region.getType()));
    }

    return (ITypedRegion[])regions.toArray(new TypedRegion[regions.size()]);
  }

  public ITypedRegion getPartition(int offset) {
    for (Position position : getPartitionPositions()) {
      if (position.overlapsWith(offset, 0)) {
        return new TypedRegion(position.getOffset(), position.getLength(), ((TypedPosition)position).getType());
      }
    }

    // When no stored position covers the offset, one DEFAULT partition spanning the whole document
    // is returned.
    return new TypedRegion(0, this.document.getLength(), IDocument.DEFAULT_CONTENT_TYPE);
  }

  private Position[] getPartitionPositions()
  {
    try {
      // Returns an empty array when the category is missing, e.g. before connect.
      return this.document.getPositions(PLSQL_PARTITION_CATEGORY);
    }
    catch (BadPositionCategoryException e) {
    }
    return new Position[0];
  }

  public boolean documentChanged(DocumentEvent event) {
    // Only the IDocumentPartitionerExtension variant below is supported.
    throw new UnsupportedOperationException();
  }

  public IRegion documentChanged2(DocumentEvent e) {
    // Existing positions are shifted for the edit first, so scan compares shifted old partitions
    // with freshly computed ones, and unchanged partitions compare equal and stay in place.
    for (IPositionUpdater updater : this.positionUpdaters.values()) {
      updater.update(e);
    }

    return scan();
  }

  /**
   * Value equality on offset, length and type lets the removeAll calls match stored partitions
   * against a fresh scan; hashCode uses only the offset, which stays consistent with equals.
   */
  private static class Partition extends TypedPosition
  {
    Partition(int offset, int length, String type)
    {
      super(offset, length, type);
    }

    public int hashCode() {
      return this.offset;
    }

    public boolean equals(Object o) {
      if ((o instanceof Partition)) {
        Partition partition = (Partition)o;
        if ((partition.offset == this.offset) && (partition.length == this.length) && (partition.getType().equals(getType())))
        {
          return true;
        }
        return false;
      }
      return false;
    }

    public String toString()
    {
      return "type=" + getType() + ", offset=" + this.offset + ", length=" + this.length;
    }
  }
}
