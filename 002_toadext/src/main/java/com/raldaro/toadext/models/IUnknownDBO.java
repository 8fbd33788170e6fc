package com.raldaro.toadext.models;

public interface IUnknownDBO {
}
