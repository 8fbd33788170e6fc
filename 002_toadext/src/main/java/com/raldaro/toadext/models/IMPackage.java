package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

public interface IMPackage extends ISpec, IGrantable {
	IPackageBody getBody();

	IMethod getMethod(String name);

	IModelCollection<IMethod> getMethods();
}
