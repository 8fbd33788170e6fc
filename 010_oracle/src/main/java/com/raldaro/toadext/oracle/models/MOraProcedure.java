/*
 * Oracle procedure model marked reloadable; it adds nothing beyond the MProcedure constructor.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MProcedure;

public class MOraProcedure extends MProcedure implements IReloadable {

	public MOraProcedure(IMSchema schema, String name) {
		super(schema, name);
	}

}
