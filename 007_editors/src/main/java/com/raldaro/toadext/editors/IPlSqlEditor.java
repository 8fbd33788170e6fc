package com.raldaro.toadext.editors;

import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * An editor of a PL/SQL unit, stored in the database or in a file.
 */
public interface IPlSqlEditor extends ITextEditor {

    IPlSqlSourceViewer getPlSqlSourceViewer();

    void setTitleImage(Image image);
}
