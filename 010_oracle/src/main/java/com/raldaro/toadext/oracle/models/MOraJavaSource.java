/*
 * Oracle Java source model marked reloadable; it adds nothing beyond the MJavaSource constructor.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MJavaSource;

public class MOraJavaSource extends MJavaSource implements IReloadable {

	public MOraJavaSource(IMSchema schema, String name) {
		super(schema, name);
	}
}
