package com.raldaro.toadext.plsqlviewer.viewer;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * A context used for template expansion.
 */
public class PlSqlTemplateContext extends DocumentTemplateContext {

  /** The source viewer. */
  private final IPlSqlSourceViewer viewer;

  /**
   * Creates a new context.
   * 
   * @param type
   *        the type of the context
   * @param viewer
   *        the source viewer
   * @param position
   *        the position inside the document
   */
  public PlSqlTemplateContext(TemplateContextType type,
      IPlSqlSourceViewer viewer, Position position) {
    // The viewer must be non-null, and its document at this moment becomes the context's document.
    super(type, viewer.getDocument(), position);
    this.viewer = viewer;
  }

  /**
   * Updates this context to span from the smaller of the current completion
   * offset and the given position's offset to the end of the given position.
   * 
   * @param position
   *        the position to include into this context
   */
  public void updatePosition(final Position position) {
    int newStart = Math.min(position.getOffset(), getCompletionOffset());
    // This value is a length, measured from newStart to the end of the position. For example,
    // completion offset 2 and position offset 4 with length 3 give start 2 and length 5.
    int newEnd = position.getOffset() - newStart + position.getLength();
    setCompletionOffset(newStart);
    setCompletionLength(newEnd);
  }

  /**
   * Returns the source viewer for this context.
   * 
   * @return the source viewer for this context
   */
  public final IPlSqlSourceViewer getSourceViewer() {
    return viewer;
  }
}
