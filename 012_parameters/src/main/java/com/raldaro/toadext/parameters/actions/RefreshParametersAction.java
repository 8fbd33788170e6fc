/*
 * Refreshes the parameters view that hosts this action, and keeps the action enabled only while
 * that view's connection is logged on.
 */
package com.raldaro.toadext.parameters.actions;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.parameters.ToadextOracleParametersView;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class RefreshParametersAction extends ToadextActionDelegate implements IViewActionDelegate {
   private ToadextOracleParametersView view;

   public void init(IViewPart part) {
      // The cast requires the action to be contributed to a ToadextOracleParametersView; doRun and
      // selectionChanged both use this field.
      view = (ToadextOracleParametersView) part;
   }

   @Override
   protected void doRun(IAction action) throws Exception {
      view.refresh();
   }

   @Override
   public void selectionChanged(IAction action, ISelection selection) {
      IMConnection connection = view.getConnection();
      // A null connection disables the action.
      action.setEnabled(connection != null && connection.isLoggedOn());
   }
}
