package com.raldaro.toadext.explorer.viewer;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Interface for viewers which shows schema objects. 
 * 
 */
public interface ISchemaViewer extends IPostSelectionProvider, IAdaptable
{
   /**
    * Narrows the provider to a tree content provider, so callers can ask for children and parents.
    */
   ITreeContentProvider getContentProvider();

   /**
    * @param con
    *           a new connection model. It may be <code>null</code>.
    */
   void setInput(Object con);

   /** return the underlying tree viewer so that clients/consumers may custom it. */
   TreeViewer getTreeViewer();

   /**
    * Returns the current selection for this provider.
    * 
    * @return the current selection, or an empty selection if nothing is selected
    */
   public IStructuredSelection getSelection();

   /**
    * @param showAllSchemas
    *           - if <code>true</code> schema browser is not limited to default schema and can show all available data schema.
    * */
   public void setShowAllSchemas(boolean showAllSchemas);

   /**
    * Shows or hides the category in the browser.
    * 
    * @param categoryID
    *           - the category id.
    * @param visible
    *           - if true the category is set "visible". i.e., when a connection is selected, the schema browser will show objects under that
    *           category.
    */
   public void setCategoryVisible(String categoryID, boolean visible);
}
