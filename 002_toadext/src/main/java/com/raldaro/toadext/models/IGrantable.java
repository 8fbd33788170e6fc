package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

public interface IGrantable extends IStoredDBO {
	IModelCollection<MGrant> getGrants();

	MGrant getGrant(IRole role, GrantType type);

	IModelCollection<MSynonym> getSynonyms();
}
