/*
 * Body object of a type, registered under its parent with the TYPE_BODY model type.
 */
package com.raldaro.toadext.models;

public class MTypeBody extends
		AbstractBody<IMType> implements IMTypeBody {
	
	public MTypeBody(IMType parent) {
		super(parent, ModelType.TYPE_BODY);
	}

}
