package com.raldaro.toadext.browser.navigation;

/**
 * Listener for context providers.
 */
public interface IDBONavigationContextListener {
    /**
     * Receives the new context whenever a provider's context changes.
     */
    void contextChanged(IDBONavigationContext context);
}
