/*
 * Abstracts reading a registry key so detectors can use other sources.
 */
package com.raldaro.toadext.oracle.reg;

public interface IWinRegistry {

    public abstract WinRegistryKey getKey(WinRegistry.RootKeys rootKey, String path);

}
