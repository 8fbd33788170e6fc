/*
 * Declares a PL/SQL source viewer that adds, on top of the JFace source viewer and text viewer
 * extension, access to a database connection and parser, compile error display, hyperlink opening,
 * an outline presenter and a projection annotation model.
 */
package com.raldaro.toadext.plsqlviewer.viewer;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;

import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;

/**
 * A source viewer for PL/SQL code.
 */
public interface IPlSqlSourceViewer extends ISourceViewer, ITextViewerExtension {

  public IMConnection getConnection();

  public IPlSqlParser getParser();

  public String getNormalizedIndent(String indent);

  public void openCurrentHyperlink();

  /**
   * Counterpart to showCompileErrors; both take the editor input whose errors are affected.
   */
  public void clearCompileErrors(IEditorInput editorInput);

  public void showCompileErrors(ICompilableDBO dbo, int lineOffset,
      IEditorInput editorInput);

  public IInformationPresenter getOutlinePresenter();

  public AnnotationModel getProjectionAnnotationModel();
}
