/*
 * Reuses all of UsesViewer's table setup and loading, changing only the title and the query, so it
 * lists the objects that depend on the given one.
 */
package com.raldaro.toadext.browser.viewer;

import org.eclipse.swt.widgets.Composite;

public class UsedByViewer extends UsesViewer {
    /**
     * Takes the same three binds in the same order as the uses query (owner, name, type), since
     * setInput in the parent fills them that way; it has no SYS exclusions.
     */
    private static final String USED_BY =
        "SELECT /*+ RULE */ OBJECT_TYPE,OBJECT_NAME,OWNER\n" +
        "  FROM ALL_OBJECTS\n" +
        " WHERE OBJECT_ID IN " +
        "(SELECT OBJECT_ID FROM PUBLIC_DEPENDENCY\n" +
        "                      WHERE REFERENCED_OBJECT_ID=(SELECT OBJECT_ID FROM ALL_OBJECTS WHERE OWNER=? AND OBJECT_NAME=? AND OBJECT_TYPE=?))\n" +
        " ORDER BY OBJECT_NAME";
    
    public UsedByViewer(Composite parent) {
        super(parent);
    }

    public String getTitle() {
        return "Used by";
    }
    
    protected String getSql() {
        return USED_BY;
    }
}
