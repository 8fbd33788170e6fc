package com.raldaro.toadext.models;

public interface IMJavaSource extends ICompilableDBO, IGrantable {
}
