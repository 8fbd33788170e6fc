package com.raldaro.toadext.models;

import java.util.List;

import com.raldaro.toadext.model.IModelCollection;

public interface IMSchema extends INamedModel {
	IMConnection getConnection();

	boolean isDefaultSchema();

	MSchema.ObjectMap getObjectMap();

	List<IModelCollection<? extends INamedModel>> getModelCollections();

	IModelCollection<IMTable> getTables();

	IMTable getTable(String name);

	IModelCollection<IMView> getViews();

	IMView getView(String name);

	IModelCollection<IMSnapshot> getSnapshots();

	IMSnapshot getSnapshot(String name);

	IModelCollection<IMSequence> getSequences();

	IMSequence getSequence(String name);

	IModelCollection<IMProcedure> getProcedures();

	IMProcedure getProcedure(String name);

	IModelCollection<IMFunction> getFunctions();

	IMFunction getFunction(String name);

	IModelCollection<IMPackage> getPackages();

	IMPackage getPackage(String name);

	IModelCollection<IMType> getTypes();

	IMType getType(String name);

	IModelCollection<IMJavaSource> getJavaSources();

	IMJavaSource getJavaSource(String name);

	IModelCollection<IMTrigger> getTriggers();

	IModelCollection<IMCluster> getClusters();

	IMCluster getCluster(String name);

	IModelCollection<IMDatabaseLink> getDatabaseLinks();

	IMDatabaseLink getDatabaseLink(String name);

	IModelCollection<ICompilableDBO> getInvalidObjects();
}
