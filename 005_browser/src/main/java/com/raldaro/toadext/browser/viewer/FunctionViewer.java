/*
 * Viewer for stored functions that adds source, uses, used-by, grants and synonyms tabs, in that
 * order, and names MFunction as the model class it needs.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.MFunction;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class FunctionViewer extends AbstractStoredProcedureViewer {
  
  private final ProcedureSourceViewer sourceViewer;

  public FunctionViewer(final Composite parent) {
    super(parent);
    StackTabFolder tabFolder = getTabFolder();
    sourceViewer = new ProcedureSourceViewer(tabFolder);
    addDetailView(sourceViewer);
    addDetailView(new UsesViewer(tabFolder));
    addDetailView(new UsedByViewer(tabFolder));
    addDetailView(new GrantsViewer(tabFolder));
    addDetailView(new SynonymsViewer(tabFolder));
  }

  @Override
  protected Class<? extends ICompilableDBO> getRequiredModelClass() {
    return MFunction.class;
  }

  @Override
  protected PlSqlSourceViewer getSourceViewer() {
    // The source tab's viewer is cast to PlSqlSourceViewer, so ProcedureSourceViewer must wrap a
    // viewer of that type.
    return (PlSqlSourceViewer) sourceViewer.getViewer();
  }
}
