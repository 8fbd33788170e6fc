package com.raldaro.toadext.models;

public interface IMView extends IQueryable, ICompilableDBO, IGrantable {
}
