package com.raldaro.toadext.models;

public interface IMProcedure extends ICompilableDBO, IGrantable {
}
