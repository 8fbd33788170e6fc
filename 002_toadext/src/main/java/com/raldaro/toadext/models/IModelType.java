package com.raldaro.toadext.models;

import com.raldaro.toadext.core.parser.IType;

public interface IModelType extends IType {
	String getDisplayName();
}
