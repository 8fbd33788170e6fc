package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

public interface IMUser extends INamedModel {
	IModelCollection<MSynonym> getSynonyms();
}
