package com.raldaro.toadext.models;

import java.util.List;

public interface IMethod extends INamedModel {
	ICompilableDBO getParent();

	IModelType getType();

	List<Parameter> getParameters();

	String getParameterString();
}
