package com.raldaro.toadext.browser.navigation;

/**
 * Defines a context object used by the {@link IDBONavigationLocation}.
 */
public interface IDBONavigationContext {

}
