package com.raldaro.toadext.models;

public interface IPackageBody extends IBody {
	IMPackage getParent();
}
