package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

public interface IQueryable extends IStoredDBO {
	IModelCollection<MColumn> getColumns();

	MColumn getColumn(String name);

	IModelCollection<IMTrigger> getTriggers();

	boolean modifyComment(String newComment);
}
