package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

public interface IMUser extends IRole {
	IModelCollection<MSynonym> getSynonyms();
}
