/*
 * Adapts the generic database layer to Oracle. It holds one shared value parser, a comparator
 * built on that parser and an exception handler, and it loads the Oracle JDBC driver lazily from a
 * jar named by a system property. createSqlExecutor hands that driver to a new executor and
 * registers the executor with the default execution service. createModelCollection maps a
 * requested model type and parent to the resolver that lists such objects, wrapped in a
 * collection. refreshModel picks the matching resolver for an existing Oracle model and lets it
 * reload that model. Unsupported combinations yield null or false rather than an exception.
 */
package com.raldaro.toadext.oracle.sql;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.IMConnection;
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
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.oracle.OracleExceptionHandler;
import com.raldaro.toadext.oracle.ToadextOraclePlugin;
import com.raldaro.toadext.oracle.models.InvalidObjectsCollection;
import com.raldaro.toadext.oracle.models.MOraCluster;
import com.raldaro.toadext.oracle.models.MOraDatabaseLink;
import com.raldaro.toadext.oracle.models.MOraFunction;
import com.raldaro.toadext.oracle.models.MOraJavaSource;
import com.raldaro.toadext.oracle.models.MOraPackage;
import com.raldaro.toadext.oracle.models.MOraProcedure;
import com.raldaro.toadext.oracle.models.MOraSequence;
import com.raldaro.toadext.oracle.models.MOraSnapshot;
import com.raldaro.toadext.oracle.models.MOraTable;
import com.raldaro.toadext.oracle.models.MOraTrigger;
import com.raldaro.toadext.oracle.models.MOraType;
import com.raldaro.toadext.oracle.models.MOraView;
import com.raldaro.toadext.oracle.resolver.ClustersResolver;
import com.raldaro.toadext.oracle.resolver.DatabaseLinksResolver;
import com.raldaro.toadext.oracle.resolver.FunctionsResolver;
import com.raldaro.toadext.oracle.resolver.InvalidObjectsResolver;
import com.raldaro.toadext.oracle.resolver.JavaSourcesResolver;
import com.raldaro.toadext.oracle.resolver.PackagesResolver;
import com.raldaro.toadext.oracle.resolver.ProceduresResolver;
import com.raldaro.toadext.oracle.resolver.PublicDatabaseLinksResolver;
import com.raldaro.toadext.oracle.resolver.SchemasResolver;
import com.raldaro.toadext.oracle.resolver.SequencesResolver;
import com.raldaro.toadext.oracle.resolver.SnapshotsResolver;
import com.raldaro.toadext.oracle.resolver.SynonymsResolver;
import com.raldaro.toadext.oracle.resolver.TablesResolver;
import com.raldaro.toadext.oracle.resolver.TriggersResolver;
import com.raldaro.toadext.oracle.resolver.TypesResolver;
import com.raldaro.toadext.oracle.resolver.ViewsResolver;
import com.raldaro.toadext.sql.ISqlExecutionService;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlExecutionService;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.sql.adapter.IExceptionHandler;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

/**
 * An adapter class for oracle.
 * 
 */
public class OracleAdapter implements IDatabaseAdapter {

  /**
   * One parser instance is shared by the comparator and returned by getSqlValueParser, so parsing
   * and comparing follow the same conversion rules.
   */
  private final ISqlValueParser parser = new OracleSqlValueParser();
  /**
   * Built from the shared parser, so Oracle date values are compared after the same conversion to
   * Date that the parser applies.
   */
  private final ISqlValueComparator comparator = new OracleSqlValueComparator(parser);
  private final IExceptionHandler handler = new OracleExceptionHandler();
  /**
   * Stays null until a load through getDriver succeeds.
   */
  private Driver driver;

  @Override
  public String getId() {
    return "oracle";
  }

  @Override
  public ISqlExecutor createSqlExecutor() {
    // Each call builds and registers a new executor; the driver handed to it may be null when the
    // jar could not be loaded.
    ISqlExecutionService executionService = SqlExecutionService.getDefault();
    SqlExecutorOracle sqlExecutor = new SqlExecutorOracle(getDriver());
    executionService.registerExecutor(sqlExecutor);
    return sqlExecutor;
  }

  @Override
  public ISqlValueComparator getSqlValueComparator() {
    return comparator;
  }

  @Override
  public ISqlValueParser getSqlValueParser() {
    return parser;
  }

  /**
   * Gets the specific driver instance of oracle jdbc drivers.
   * 
   * @return the jdbc driver instance.
   */
  public Driver getDriver() {
    // A failed load leaves the field null, so every later call tries to load the driver again.
    if (driver == null) {
      driver = createDriver();
    }
    return driver;
  }

  private Driver createDriver() {
    try {
      // the driver jar location is taken from the "toadext.jdbc" system property
      String file = System.getProperty(ToadextOraclePlugin.JDBC_DRIVER_PROPERTY);
      URL url = new File(file).toURI().toURL();
      // A separate class loader over that single jar defines the driver classes; the parser later
      // reaches oracle.sql classes through the loader of driver objects and values.
      URLClassLoader loader = new URLClassLoader(new URL[] {
          url
      });
      // Class.newInstance needs a public no-argument constructor on the loaded driver class.
      return (Driver) loader.loadClass("oracle.jdbc.OracleDriver").newInstance();
    } catch (Throwable t) {
    }
    // Any Throwable is swallowed and null returned, including the NullPointerException that new
    // File(null) throws when the property is unset, a bad path, or a missing driver class.
    return null;
  }

  @Override
  public IExceptionHandler getExceptionHandler() {
    return handler;
  }

  @SuppressWarnings("unchecked")
  private static <M extends IModel> IModelCollection<M> coll(IModelResolver<?> r, Class<M> type) {
    // The unchecked cast relies on each caller passing a resolver that produces models of the
    // requested type M.
    return new ModelCollection<M>((IModelResolver<M>) r, type);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <M extends IModel> IModelCollection<M> createModelCollection(Class<M> type, IModel parent) {
    // Branches are tried in order and the first match wins. Synonyms are accepted under any
    // parent, while every other type needs a schema or connection parent. A combination with no
    // branch, such as a table under a connection, falls through to return null.
    if (type == MSynonym.class) {
      SynonymsResolver r = new SynonymsResolver(parent);
      return coll(r, type);
    } else if (type == IMSchema.class && parent instanceof IMConnection) {
      SchemasResolver r = new SchemasResolver((IMConnection) parent);
      return coll(r, type);
    } else if (type == ICompilableDBO.class && parent instanceof IMSchema) {
      InvalidObjectsResolver r = new InvalidObjectsResolver((IMSchema) parent);
      // Invalid objects use their own collection class, so the result is cast through a wildcard
      // to fit the requested generic type.
      return (IModelCollection<M>) (IModelCollection<?>) new InvalidObjectsCollection(r);
    } else if (type == IMDatabaseLink.class) {
      // A schema parent lists that schema's links and a connection parent lists public links; any
      // other parent leaves this branch and reaches return null.
      if (parent instanceof IMSchema) {
        DatabaseLinksResolver r = new DatabaseLinksResolver((IMSchema) parent);
        return coll(r, type);
      } else if (parent instanceof IMConnection) {
        PublicDatabaseLinksResolver r = new PublicDatabaseLinksResolver((IMConnection) parent);
        return coll(r, type);
      }
    } else if (type == IMTable.class && parent instanceof IMSchema) {
      TablesResolver r = new TablesResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMSnapshot.class && parent instanceof IMSchema) {
      SnapshotsResolver r = new SnapshotsResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMView.class && parent instanceof IMSchema) {
      ViewsResolver r = new ViewsResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMType.class && parent instanceof IMSchema) {
      TypesResolver r = new TypesResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMJavaSource.class && parent instanceof IMSchema) {
      JavaSourcesResolver r = new JavaSourcesResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMProcedure.class && parent instanceof IMSchema) {
      ProceduresResolver r = new ProceduresResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMFunction.class && parent instanceof IMSchema) {
      FunctionsResolver r = new FunctionsResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMSequence.class && parent instanceof IMSchema) {
      SequencesResolver r = new SequencesResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMCluster.class && parent instanceof IMSchema) {
      ClustersResolver r = new ClustersResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMPackage.class && parent instanceof IMSchema) {
      PackagesResolver r = new PackagesResolver((IMSchema) parent);
      return coll(r, type);
    } else if (type == IMTrigger.class && parent instanceof IMSchema) {
      TriggersResolver r = new TriggersResolver((IMSchema) parent);
      return coll(r, type);
    }
    return null;
  }

  @Override
  public boolean refreshModel(IModel value) {
    // Each branch builds a fresh resolver from the model's own schema or connection and returns
    // that resolver's refresh result.
    if (value instanceof MOraDatabaseLink) {
      MOraDatabaseLink model = (MOraDatabaseLink) value;
      // Public links are tied to the connection rather than a schema, so they are reloaded through
      // the public-link resolver.
      if (model.isPublic()) {
        PublicDatabaseLinksResolver r = new PublicDatabaseLinksResolver(model.getConnection());
        return r.refreshModel(model);
      } else {
        DatabaseLinksResolver r = new DatabaseLinksResolver(model.getSchema());
        return r.refreshModel(model);
      }
    } else if (value instanceof MOraTable) {
      MOraTable model = (MOraTable) value;
      TablesResolver r = new TablesResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraSnapshot) {
      MOraSnapshot model = (MOraSnapshot) value;
      SnapshotsResolver r = new SnapshotsResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraView) {
      MOraView model = (MOraView) value;
      ViewsResolver r = new ViewsResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraType) {
      MOraType model = (MOraType) value;
      TypesResolver r = new TypesResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraFunction) {
      MOraFunction model = (MOraFunction) value;
      FunctionsResolver r = new FunctionsResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraProcedure) {
      MOraProcedure model = (MOraProcedure) value;
      ProceduresResolver r = new ProceduresResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraJavaSource) {
      MOraJavaSource model = (MOraJavaSource) value;
      JavaSourcesResolver r = new JavaSourcesResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraSequence) {
      MOraSequence model = (MOraSequence) value;
      SequencesResolver r = new SequencesResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraCluster) {
      MOraCluster model = (MOraCluster) value;
      ClustersResolver r = new ClustersResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraPackage) {
      MOraPackage model = (MOraPackage) value;
      PackagesResolver r = new PackagesResolver(model.getSchema());
      return r.refreshModel(model);
    } else if (value instanceof MOraTrigger) {
      MOraTrigger model = (MOraTrigger) value;
      TriggersResolver r = new TriggersResolver(model.getSchema());
      return r.refreshModel(model);
    }
    // Models of any other class, such as synonyms or schemas, are not refreshed here and report
    // false.
    return false;
  }
}
