package com.raldaro.toadext.models;

public interface ISynonym extends IGrantable {
	AbstractDBO getDBO();
}
