/*
 * Models one database schema as a set of per-kind object collections (tables, views, sequences,
 * code objects, links, triggers, clusters, invalid objects), each created by the connection's
 * database adapter with this schema as owner. The named getters return a collection, and the
 * single-object getters look a name up in it. ObjectMap is a lazily built index from object-type
 * strings to those same collection instances, so lookups by type or by bare name reach the objects
 * the typed getters expose. Synonyms resolve their targets through that map.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSchema extends AbstractDBO implements IMSchema
{
  private final IModelCollection<IMView> views;
  private final IModelCollection<IMSnapshot> snapshots;
  private final IModelCollection<IMTable> tables;
  private final IModelCollection<IMSequence> sequences;
  private final IModelCollection<IMProcedure> procedures;
  private final IModelCollection<IMFunction> functions;
  private final IModelCollection<IMPackage> packages;
  private final IModelCollection<IMJavaSource> javaSources;
  private final IModelCollection<IMType> types; 
  private final IModelCollection<IMDatabaseLink> dblinks; 
  private final IModelCollection<IMTrigger> triggers; 
  private final IModelCollection<IMCluster> clusters;
  private final IModelCollection<ICompilableDBO> invalidObjects;
  private ObjectMap objectMap;
  private final List<IModelCollection<? extends INamedModel>> collections;

  /**
   * The adapter is taken from the connection after the superclass constructor runs, so it must be
   * available at construction time.
   */
  public MSchema(IMConnection connection, String name)
  {
    super(connection, name, ModelType.SCHEMA);
    IDatabaseAdapter adapter = connection.getDatabaseAdapter();

    // build the model collections
    tables = adapter.createModelCollection(IMTable.class, this);
    types = adapter.createModelCollection(IMType.class, this);
    dblinks = adapter.createModelCollection(IMDatabaseLink.class, this);
    functions = adapter.createModelCollection(IMFunction.class, this);
    procedures = adapter.createModelCollection(IMProcedure.class, this);
    javaSources = adapter.createModelCollection(IMJavaSource.class, this);
    invalidObjects = adapter.createModelCollection(ICompilableDBO.class, this);
    sequences = adapter.createModelCollection(IMSequence.class, this);
    views = adapter.createModelCollection(IMView.class, this);
    snapshots = adapter.createModelCollection(IMSnapshot.class, this);
    clusters = adapter.createModelCollection(IMCluster.class, this);
    packages = adapter.createModelCollection(IMPackage.class, this);
    triggers = adapter.createModelCollection(IMTrigger.class, this);

    // Twelve of the thirteen collections go into this ordered list; invalidObjects is built above
    // but not added, so getModelCollections leaves it out.
    collections = new ArrayList<IModelCollection<? extends INamedModel>>();
    collections.add(tables);
    collections.add(views);
    collections.add(snapshots);
    collections.add(sequences);
    collections.add(procedures);
    collections.add(functions);
    collections.add(packages);
    collections.add(javaSources);
    collections.add(types);
    collections.add(dblinks);
    collections.add(triggers);
    collections.add(clusters);
  }

  public IModelCollection<IMView> getViews()
  {
    return views;
  }

  public IMView getView(String name)
  {
    return getViews().get(name);
  }

  public IModelCollection<IMSnapshot> getSnapshots()
  {
    return snapshots;
  }

  public IMSnapshot getSnapshot(String name)
  {
    return getSnapshots().get(name);
  }

  public IModelCollection<IMTable> getTables()
  {
    return tables;
  }

  public IMTable getTable(String name)
  {
    return getTables().get(name);
  }

  public IModelCollection<IMSequence> getSequences()
  {
    return sequences;
  }

  public IMSequence getSequence(String name)
  {
    return getSequences().get(name);
  }

  public IModelCollection<IMProcedure> getProcedures()
  {
    return procedures;
  }

  public IMProcedure getProcedure(String name)
  {
    return getProcedures().get(name);
  }

  public IModelCollection<IMFunction> getFunctions()
  {
    return functions;
  }

  public IMFunction getFunction(String name)
  {
    return getFunctions().get(name);
  }

  public IModelCollection<IMPackage> getPackages()
  {
    return packages;
  }

  public IMPackage getPackage(String name)
  {
    return getPackages().get(name);
  }

  /**
   * Built on first call and then reused, so every caller shares one map; it holds the collection
   * references themselves, which are final, so later loads into those collections show through it.
   */
  public ObjectMap getObjectMap()
  {
    // check to see if we've already created it
    if (objectMap == null)
    {
      // create it
      objectMap = new ObjectMap(this);
    }

    // return it
    return objectMap;
  }

  public IModelCollection<IMJavaSource> getJavaSources()
  {
    return javaSources;
  }

  public IMJavaSource getJavaSource(String name)
  {
    return getJavaSources().get(name);
  }

  public IModelCollection<IMType> getTypes()
  {
    return types;
  }

  public IMType getType(String name)
  {
    return getTypes().get(name);
  }
  
  public IModelCollection<ICompilableDBO> getInvalidObjects()
  {
    return invalidObjects;
  }
  
  public IModelCollection<IMDatabaseLink> getDatabaseLinks()
  {
    return dblinks;
  }

  public IMDatabaseLink getDatabaseLink(String name)
  {
    return getDatabaseLinks().get(name);
  }
  
  public IModelCollection<IMTrigger> getTriggers()
  {
    return triggers;
  }
  
  public IModelCollection<IMCluster> getClusters()
  {
    return clusters;
  }
  
  public IMCluster getCluster(String name)
  {
    return getClusters().get(name);
  }

  /**
   * The wrapper blocks changes to the list itself, but the collections it holds are the live ones.
   */
  public List<IModelCollection<? extends INamedModel>> getModelCollections()
  {
    return Collections.unmodifiableList(collections);
  }
  
  /**
   * True only when the connection's default schema equals this one; MSequence uses it to decide
   * whether a rename script can be produced.
   */
  public boolean isDefaultSchema()
  {
    IMConnection cn = getConnection();
    return this.equals(cn.getDefaultSchema());
  }

  /**
   * Maps eleven type strings to collections; database links and invalid objects have no key, so
   * neither lookup here can return them.
   */
  public static class ObjectMap
  {
    private final Map<String, IModelCollection<? extends INamedModel>> maps;

    public ObjectMap(IMSchema schema)
    {
      maps = new HashMap<String, IModelCollection<? extends INamedModel>>();

      // load the maps
      maps.put("VIEW", schema.getViews());
      maps.put("TABLE", schema.getTables());
      maps.put("SEQUENCE", schema.getSequences());
      maps.put("PROCEDURE", schema.getProcedures());
      maps.put("FUNCTION", schema.getFunctions());
      maps.put("PACKAGE", schema.getPackages());
      maps.put("TYPE", schema.getTypes());
      maps.put("JAVA SOURCE", schema.getJavaSources());
      maps.put("TRIGGER", schema.getTriggers());
      maps.put("CLUSTER", schema.getClusters());
      maps.put("MATERIALIZED VIEW", schema.getSnapshots());
    }

    /**
     * Tries each collection in HashMap iteration order, which is unspecified, so if one name
     * exists in two kinds (for example a table and a package) either one may be returned; null
     * when no collection has it.
     */
    public INamedModel get(String name)
    {
      // loop through our collection of exposed maps
      for (IModelCollection<? extends INamedModel> map : maps.values())
      {
        // get the object from the map
        INamedModel object = map.get(name);
        if (object != null)
          return object;
      }

      // return nothing
      return null;
    }

    /**
     * Removes " BODY" so body types map to their spec's collection, for example "PACKAGE BODY" to
     * "PACKAGE" and "TYPE BODY" to "TYPE"; an unknown type yields null, and a null type throws.
     */
    public INamedModel get(String name, String type)
    {
      // get the map for this type
      IModelCollection<? extends INamedModel> map = maps.get(type.replace(" BODY", ""));
      if (map != null)
        return map.get(name);

      // return nothing
      return null;
    }
  }
}
