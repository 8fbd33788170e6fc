/*
 * Oracle stored function model marked reloadable; it adds nothing beyond the MFunction
 * constructor.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MFunction;

public class MOraFunction extends MFunction implements IReloadable {

	public MOraFunction(IMSchema schema, String name) {
		super(schema, name);
	}
}
