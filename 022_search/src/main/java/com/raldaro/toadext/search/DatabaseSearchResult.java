/*
 * Holds the matches of one DatabaseSearchQuery for the workbench search view and labels them with
 * the query's search string and the current match count.
 */
package com.raldaro.toadext.search;

import com.raldaro.toadext.ui.IconFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

public class DatabaseSearchResult extends AbstractTextSearchResult
   {
   private final DatabaseSearchQuery query;

   public DatabaseSearchResult(DatabaseSearchQuery query)
      {
      this.query = query;
      }

   public ImageDescriptor getImageDescriptor()
      {
      return ImageDescriptor.createFromImage(IconFactory.getImage("schemas"));
      }

   @Override
   public String getLabel()
      {
      // E.g. search string emp with 12 matches gives 'emp' - 12 matches.
      return '\'' + query.getSearchString() + "' - " + getMatchCount() + " matches";
      }

   @Override
   public ISearchQuery getQuery()
      {
      return query;
      }

   @Override
   public IEditorMatchAdapter getEditorMatchAdapter()
      {
      // No editor or file mapping is supplied for these matches, and the same holds for files
      // below.
      return null;
      }

   @Override
   public IFileMatchAdapter getFileMatchAdapter()
      {
      return null;
      }

   @Override
   public String getTooltip()
      {
      // The tooltip repeats the label, so it shows the live match count too.
      return getLabel();
      }
   }
