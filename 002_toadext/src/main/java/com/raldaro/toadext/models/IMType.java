package com.raldaro.toadext.models;

public interface IMType extends ISpec, IGrantable {
	IMTypeBody getBody();

	boolean isCollection();
}
