package com.raldaro.toadext.models;

public interface ISpec extends ICompilableDBO {
	IBody getBody();
}
