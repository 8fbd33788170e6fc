package com.raldaro.toadext.browser.navigation;

/**
 * An object which can notify a context change.
 */
public interface IDBONavigationContextProvider {

    /**
     * Registered listeners are notified through contextChanged.
     */
    public void addNavigationContextListener(IDBONavigationContextListener l);

    public void removeNavigationContextListener(IDBONavigationContextListener l);
}
