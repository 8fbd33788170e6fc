/*
 * Gives navigation history a way to ask an entry for its object.
 */
package com.raldaro.toadext.browser.navigation;

import com.raldaro.toadext.models.INamedModel;

public interface IDBONavigationLocation {
    INamedModel getDBO();
}
