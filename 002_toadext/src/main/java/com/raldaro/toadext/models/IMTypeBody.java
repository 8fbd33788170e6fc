package com.raldaro.toadext.models;

public interface IMTypeBody extends IBody {
	IMType getParent();
}
