package com.raldaro.toadext.models;

public interface IMFunction extends ICompilableDBO, IGrantable {
}
