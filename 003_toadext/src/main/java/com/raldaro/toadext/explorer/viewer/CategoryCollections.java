/*
 * Supplies the model collection each explorer category shows for a given schema, one
 * ICollectionGetter per category. Most getters hand back a collection that the schema or its
 * connection already holds. Bookmarks ignore the schema, and private synonyms come from the
 * connection's user whose name matches the schema. The trigger getters share a base class that
 * wraps the schema's triggers in a sub-collection filtered by base object type, and it caches that
 * wrapper per schema so repeated calls for one schema return the same object.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.ICollectionGetter;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.models.IMFunction;
import com.raldaro.toadext.models.IMJavaSource;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMProcedure;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.IMUser;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.IModelFilter;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.models.ModelSubCollection;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Container only; each nested getter is instantiated separately and asked for its collection one
 * schema at a time.
 */
public class CategoryCollections
{
   /**
    * Plain getters such as this one add no caching and return whatever the schema returns.
    */
   public static class AllTables implements ICollectionGetter<IMTable>
   {
      @Override
      public IModelCollection<IMTable> getCollection(IMSchema schema)
      {
         return schema.getTables();
      }
   }

   public static class AllClusters implements ICollectionGetter<IMCluster>
   {
      @Override
      public IModelCollection<IMCluster> getCollection(IMSchema schema)
      {
         return schema.getClusters();
      }
   }

   public static class AllViews implements ICollectionGetter<IMView>
   {
      @Override
      public IModelCollection<IMView> getCollection(IMSchema schema)
      {
         return schema.getViews();
      }
   }

   public static class AllJavaSources implements ICollectionGetter<IMJavaSource>
   {
      @Override
      public IModelCollection<IMJavaSource> getCollection(IMSchema schema)
      {
         return schema.getJavaSources();
      }
   }

   public static class AllProcedures implements ICollectionGetter<IMProcedure>
   {
      @Override
      public IModelCollection<IMProcedure> getCollection(IMSchema schema)
      {
         return schema.getProcedures();
      }
   }

   public static class AllFunctions implements ICollectionGetter<IMFunction>
   {
      @Override
      public IModelCollection<IMFunction> getCollection(IMSchema schema)
      {
         return schema.getFunctions();
      }
   }

   public static class AllPackages implements ICollectionGetter<IMPackage>
   {
      @Override
      public IModelCollection<IMPackage> getCollection(IMSchema schema)
      {
         return schema.getPackages();
      }
   }

   public static class AllTypes implements ICollectionGetter<IMType>
   {
      @Override
      public IModelCollection<IMType> getCollection(IMSchema schema)
      {
         return schema.getTypes();
      }
   }

   public static class AllSequences implements ICollectionGetter<IMSequence>
   {
      @Override
      public IModelCollection<IMSequence> getCollection(IMSchema schema)
      {
         return schema.getSequences();
      }
   }

   /**
    * Returns the default bookmark list whatever schema is passed, so every schema shows the same
    * bookmarks.
    */
   public static class AllBookmarks implements ICollectionGetter<BookmarkList.Bookmark>
   {
      @Override
      public IModelCollection<BookmarkList.Bookmark> getCollection(IMSchema schema)
      {
         return BookmarkList.getDefault();
      }
   }

   /**
    * Base for the four trigger categories; each subclass only fixes the base object type, and
    * getCollection is final so subclasses cannot skip the caching.
    */
   private static abstract class TriggersCollection implements ICollectionGetter<IMTrigger>
   {
      private final IMTrigger.BaseObjectTypes type;
      /**
       * Weak keys let a cached sub-collection be dropped once its schema is no longer referenced
       * elsewhere; lookups use the schema's equals and hashCode.
       */
      private final Map<IMSchema, IModelCollection<IMTrigger>> collections = new WeakHashMap<IMSchema, IModelCollection<IMTrigger>>();

      private TriggersCollection(IMTrigger.BaseObjectTypes type)
      {
         this.type = type;
      }

      @Override
      public final IModelCollection<IMTrigger> getCollection(IMSchema schema)
      {
         // The first call for a schema builds the filtered view over schema.getTriggers() and
         // stores it; later calls for an equal schema return the stored instance instead of
         // building a new filter.
         IModelCollection<IMTrigger> collection = collections.get(schema);
         if (collection == null)
         {
            collection = new ModelSubCollection<IMTrigger>(schema.getTriggers(), new TriggerFilter());
            collections.put(schema, collection);
         }
         return collection;
      }

      /**
       * Non-static inner class, so the filter reads the enclosing getter's type; a trigger passes
       * only when its base object type is that exact enum constant.
       */
      private class TriggerFilter implements IModelFilter<IMTrigger>
      {
         @Override
         public boolean matches(IMTrigger model)
         {
            return model.getBaseObjectType() == type;
         }
      }
   }

   public static class DatabaseTriggers extends TriggersCollection
   {
      public DatabaseTriggers()
      {
         super(IMTrigger.BaseObjectTypes.DATABASE);
      }
   }

   public static class SchemaTriggers extends TriggersCollection
   {
      public SchemaTriggers()
      {
         super(IMTrigger.BaseObjectTypes.SCHEMA);
      }
   }

   public static class TableTriggers extends TriggersCollection
   {
      public TableTriggers()
      {
         super(IMTrigger.BaseObjectTypes.TABLE);
      }
   }

   public static class ViewTriggers extends TriggersCollection
   {
      public ViewTriggers()
      {
         super(IMTrigger.BaseObjectTypes.VIEW);
      }
   }

   public static class AllSnapshots implements ICollectionGetter<IMSnapshot>
   {
      @Override
      public IModelCollection<IMSnapshot> getCollection(IMSchema schema)
      {
         return schema.getSnapshots();
      }
   }

   public static class PrivateDatabaseLinks implements ICollectionGetter<IMDatabaseLink>
   {
      @Override
      public IModelCollection<IMDatabaseLink> getCollection(IMSchema schema)
      {
         return schema.getDatabaseLinks();
      }
   }

   public static class PublicDatabaseLinks implements ICollectionGetter<IMDatabaseLink>
   {
      @Override
      public IModelCollection<IMDatabaseLink> getCollection(IMSchema schema)
      {
         // Read from the schema's connection, not from the schema itself.
         return schema.getConnection().getPublicDatabaseLinks();
      }
   }

   public static class PrivateSynonyms implements ICollectionGetter<MSynonym>
   {
      @Override
      public IModelCollection<MSynonym> getCollection(IMSchema schema)
      {
         // Synonyms hang off the user whose name equals the schema name, looked up through the
         // connection's user collection.
         IMUser user = schema.getConnection().getUsers().get(schema.getName());
         // A schema with no matching user, e.g. one whose name is absent from getUsers(), yields
         // an empty collection instead of null, so callers need no null check.
         return user == null ? ModelCollection.<MSynonym> empty() : user.getSynonyms();
      }
   }

   public static class PublicSynonyms implements ICollectionGetter<MSynonym>
   {
      @Override
      public IModelCollection<MSynonym> getCollection(IMSchema schema)
      {
         // Like public links, public synonyms come from the connection and are shared by every
         // schema of that connection.
         return schema.getConnection().getPublicSynonyms();
      }
   }

   public static class InvalidObjects implements ICollectionGetter<ICompilableDBO>
   {
      @Override
      public IModelCollection<ICompilableDBO> getCollection(IMSchema schema)
      {
         return schema.getInvalidObjects();
      }
   }
}
