/*
 * Models a stored type object with a collection flag and an optional body. The body is attached by
 * the setter and is not created here.
 */
package com.raldaro.toadext.models;

public abstract class MType extends AbstractStoredProcedure implements IMType {

	private boolean collection;
	private MTypeBody body;

	protected MType(IMSchema parent, String name) {
		super(parent, name, ModelType.TYPE);
	}
	
	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public boolean isCollection() {
		return collection;
	}

	public void setBody(MTypeBody body) {
		this.body = body;
	}

	public MTypeBody getBody() {
		return body;
	}

}
