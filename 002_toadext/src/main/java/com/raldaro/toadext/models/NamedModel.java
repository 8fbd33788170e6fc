/*
 * Model whose name is also its toString value, so collections key it by name; each name change
 * fires PROP_NAME.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.util.OraUtil;

public class NamedModel 
extends AbstractModel 
implements INamedModel {
	private String name;
	
	public NamedModel(IModel parent, String name) {
		super(parent);
		// A PROP_NAME change fires during construction as well.
		this.setName(name);
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final void setName(String name) {
		this.name = name;
		// Listeners such as ModelCollection re-key the model when they get this event.
		fireChangedEvent(INamedModel.PROP_NAME);
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	public String getDisplayName() {
		return OraUtil.makeDisplayName(getName());
	}
}
