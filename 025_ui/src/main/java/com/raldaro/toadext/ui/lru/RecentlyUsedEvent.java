/*
 * Event whose source is a stored database object; getSource overrides the inherited version to
 * return it as IStoredDBO, so listeners need no cast.
 */
package com.raldaro.toadext.ui.lru;

import com.raldaro.toadext.models.IStoredDBO;

import java.util.EventObject;

public class RecentlyUsedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RecentlyUsedEvent(IStoredDBO model) {
        super(model);
    }

    @Override
    public IStoredDBO getSource() {
        return (IStoredDBO)super.getSource();
    }
}
