package com.raldaro.toadext.models;

public interface IMSnapshot extends IMView {
}
