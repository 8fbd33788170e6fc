/*
 * Editor input for a detail browser, bound to a connection and optionally to one stored object.
 * With an object, the input is named after that object; without one, it keeps the connection
 * input's name.
 */
package com.raldaro.toadext.browser;

import com.raldaro.toadext.editors.inputs.ConnectionEditorInput;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IStoredDBO;

public class DetailBrowserInput extends ConnectionEditorInput {

    private final IStoredDBO dbo;

    public DetailBrowserInput(IMConnection connection) {
        super(connection);
        this.dbo = null;
    }

    public DetailBrowserInput(IStoredDBO dbo) {
        super(dbo.getConnection());
        this.dbo = dbo;
    }

    public IStoredDBO getDBO() {
        return dbo;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DetailBrowserInput) {
            DetailBrowserInput other = (DetailBrowserInput) obj;
            // Both the connection and the object are compared by identity, so a connection-only
            // input matches only another input with a null object.
            return (getConnection() == other.getConnection() && dbo == other.getDBO());
        }
        return false;
    }

    @Override
    public String getName() {
        return dbo == null ? super.getName() : dbo.getName();
    }
}
