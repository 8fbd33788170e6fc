package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.events.ModelProperty;

public interface INamedModel extends IModel {
	ModelProperty PROP_NAME = new ModelProperty();

	String getName();

	String getDisplayName();
}
