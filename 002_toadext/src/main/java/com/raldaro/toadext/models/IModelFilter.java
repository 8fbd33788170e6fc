package com.raldaro.toadext.models;

import com.raldaro.toadext.util.IFilter;

public interface IModelFilter<M> extends IFilter<M> {
}
