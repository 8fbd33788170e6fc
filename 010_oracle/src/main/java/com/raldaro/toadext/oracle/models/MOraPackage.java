/*
 * Oracle package model marked reloadable; it adds nothing beyond the MPackage constructor.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MPackage;

public class MOraPackage extends MPackage implements IReloadable {

	public MOraPackage(IMSchema schema, String name) {
		super(schema, name);
	}
}
