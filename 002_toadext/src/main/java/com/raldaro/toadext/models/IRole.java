package com.raldaro.toadext.models;

public interface IRole extends INamedModel {
}
