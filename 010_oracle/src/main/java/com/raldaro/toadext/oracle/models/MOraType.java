package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MType;

public class MOraType extends MType implements IReloadable {

	public MOraType(IMSchema schema, String name) {
		super(schema, name);
	}
}
