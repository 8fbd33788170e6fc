/*
 * Searches the sources of chosen schema objects (procedures, functions, packages, types, triggers,
 * views and Java sources) for a text pattern and collects each hit as a TextMatch in a
 * DatabaseSearchResult. The constructor turns the user input into one compiled Pattern and a list
 * of upper-cased name wildcards. run filters each schema's object collections by the type bits and
 * then by name, counts the progress work, and scans each kept object's source line by line, a spec
 * and its body separately. A SQL executor is created for the run and logged off in a finally
 * block.
 */
package com.raldaro.toadext.search;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.ISpec;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class DatabaseSearchQuery implements ISearchQuery
   {
   /**
    * One bit per source kind so kinds combine in a single int; ALL is 0x7F.
    */
   static final int PROCEDURE_SOURCE = 0x01;
   static final int FUNCTION_SOURCE = 0x02;
   static final int PACKAGE_SOURCE = 0x04;
   static final int TYPE_SOURCE = 0x08;
   static final int TRIGGER_SOURCE = 0x10;
   static final int VIEW_SOURCE = 0x20;

   static final int JAVA_SOURCE = 0x40;

   static final int ALL = PROCEDURE_SOURCE | FUNCTION_SOURCE | PACKAGE_SOURCE | TYPE_SOURCE |
      TRIGGER_SOURCE | VIEW_SOURCE | JAVA_SOURCE;

   /**
    * Created once per query, so a rerun clears and refills the same result object.
    */
   private final DatabaseSearchResult result = new DatabaseSearchResult(this);
   private final List<IMSchema> schemas;
   private final Pattern pattern;
   private final String searchPattern;
   private final int objectTypes;

   /**
    * Upper-cased name wildcards; a name matches when any one of them matches.
    */
   private final String[] namePatterns;

   /**
    * Keeps only the collections whose flag bit is set in the query's type mask, in the order they
    * were added.
    */
   private static class CollectionList implements Iterable<IModelCollection<? extends ICompilableDBO>>
      {
      private final List<IModelCollection<? extends ICompilableDBO>> collections = new ArrayList<IModelCollection<? extends ICompilableDBO>>();
      private final int flags;

      public CollectionList(int flags)
         {
         this.flags = flags;
         }

      public void add(IModelCollection<? extends ICompilableDBO> collection, int flag)
         {
         if ((flags & flag) != 0)
            {
            collections.add(collection);
            }
         }

      public Iterator<IModelCollection<? extends ICompilableDBO>> iterator()
         {
         return collections.iterator();
         }
      }

   public DatabaseSearchQuery(List<IMSchema> schemas, String searchString, boolean caseSensitive,
                              String namePattern, int objectTypes)
      {
      this.schemas = schemas;
      this.searchPattern = searchString;
      // E.g. ' emp*, dept ' becomes 'EMP*, DEPT' and splits into 'EMP*' and 'DEPT'; the split also
      // consumes the spaces around each comma.
      this.namePatterns = namePattern.trim().toUpperCase(Locale.US).split("\\s*,\\s*");
      this.objectTypes = objectTypes;
      // Compiled once here and reused for every line scanned; case-insensitive unless the page
      // asked otherwise.
      this.pattern = Str.createRegEx(searchString, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
      }

   @Override
   public boolean canRerun()
      {
      return true;
      }

   @Override
   public boolean canRunInBackground()
      {
      return true;
      }

   @Override
   public String getLabel()
      {
      return "Database Search";
      }

   @Override
   public ISearchResult getSearchResult()
      {
      return result;
      }

   @Override
   public IStatus run(IProgressMonitor monitor) throws OperationCanceledException
      {
      result.removeAll();
      // The first schema's connection serves the whole run, so the list must not be empty; the
      // page enables Search only with at least one schema.
      final IMConnection connection = schemas.get(0).getConnection();
      ISqlExecutor sqlExecutor;

      try
         {
         // A creation failure ends the run with an error status before anything is scanned.
         sqlExecutor = connection.createSqlExecutor();
         }
      catch (SqlExecutionException e)
         {
         return new Status(IStatus.ERROR, "com.raldaro.toadext", e.getMessage(), e);
         }

      try
         {
         // Collections are gathered per schema in a fixed kind order; a kind whose bit is off adds
         // nothing.
         final CollectionList collections = new CollectionList(objectTypes);
         for (IMSchema schema : schemas)
            {
            collections.add(schema.getProcedures(), PROCEDURE_SOURCE);
            collections.add(schema.getFunctions(), FUNCTION_SOURCE);
            collections.add(schema.getPackages(), PACKAGE_SOURCE);
            collections.add(schema.getTypes(), TYPE_SOURCE);
            collections.add(schema.getJavaSources(), JAVA_SOURCE);
            collections.add(schema.getViews(), VIEW_SOURCE);
            collections.add(schema.getTriggers(), TRIGGER_SOURCE);
            }

            int count = 0;
            List<ICompilableDBO> list = new ArrayList<ICompilableDBO>();
            for (IModelCollection<? extends ICompilableDBO> collection : collections)
               {
               // Spec collections cost two progress units per object, one for the spec and one for
               // its body; e.g. three matching packages and two procedures give 3*2+2 = 8.
               final boolean hasBody = ISpec.class.isAssignableFrom(collection.getModelClass());
               for (ICompilableDBO model : collection)
                  {
                  if (isMatchedName(model.getName()))
                     {
                     list.add(model);
                     count += (hasBody ? 2 : 1);
                     }
                  }
               }

            // The total work is known before scanning starts, so the monitor shows real progress.
            monitor.beginTask("searching for pattern '" + searchPattern + "'...", count);
            scanModelCollection(monitor, list);
            return Status.OK_STATUS;
         }
      finally
         {
         // The executor is logged off however the try block exits, including on a scan exception.
         sqlExecutor.logoff();
         }
      }

   /**
    * Scans each object, then a spec's body, reporting work in the same units counted in run;
    * cancellation is checked only after a whole object.
    */
   private void scanModelCollection(IProgressMonitor monitor, final List<ICompilableDBO> collection)
      {
      for (final ICompilableDBO model : collection)
         {
         monitor.subTask("Scanning " + model.getType().getDisplayName() + ": " + model.getName());

         scanSource(model);
         monitor.worked(1);

         if (model instanceof ISpec)
            {
            final IBody body = ((ISpec)model).getBody();
            if (body != null)
               scanSource(body);

            // Counted even when the spec has no body, so the work reported still adds up to the
            // count from run.
            monitor.worked(1);
            }

         if (monitor.isCanceled())
            break;
         }
      }

   /**
    * Tests the name against each wildcard in turn and stops at the first match.
    */
   private boolean isMatchedName(final String name)
      {
      for (String namePattern : namePatterns)
         {
         if (Str.wildcardMatch(name, namePattern))
            {
            return true;
            }
         }

      return false;
      }

   /**
    * Scans the source one line at a time; each match records its offset in the whole source, its
    * length and the LineInfo shared by its line. Objects without source are skipped.
    */
   private void scanSource(final ICompilableDBO model)
      {
      final String source = model.loadSource(false);
      if (source == null)
         return;

      int offset = 0;
      final String[] split = source.split("\n");
      for (int i = 0; i < split.length; i++)
         {
         final String line = split[i];
         final Matcher matcher = pattern.matcher(line);

         final LineInfo li = new LineInfo(model, i, offset, line);
         int index = 0;
         // Each search resumes at the previous match's end, so matches on one line do not overlap.
         while (matcher.find(index))
            {
            final int start = matcher.start();
            final TextMatch textMatch = new TextMatch(model, offset + start, matcher.end() - start, li);
            result.addMatch(textMatch);
            index = matcher.end();
            }

         // The +1 covers the newline removed by split; e.g. lines 'ab' and 'cd' start at offsets 0
         // and 3, so a match on 'd' gets offset 4.
         offset += line.length() + 1;
         }
      }

   String getSearchString()
      {
      return searchPattern;
      }
   }
