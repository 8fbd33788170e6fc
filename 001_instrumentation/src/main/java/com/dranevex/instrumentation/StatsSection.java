/*
 * Writes one element holding the display's name, width, height and refresh rate, read once from
 * XmlElement.context when the section is built.
 */
package com.dranevex.instrumentation;

final class StatsSection extends XmlElement {
    
    private static final String HEADER_TAG = Uuid.unscramble("");
    private static final String NAME_ATTR = Uuid.unscramble("");
    private static final String WIDTH_ATTR = Uuid.unscramble("");
    private static final String HEIGHT_ATTR = Uuid.unscramble("ielemr");
    private static final String REFRESH_ATTR = Uuid.unscramble("seerbwo");
    
    private final DisplayInfo displayInfo = XmlElement.context.getDisplayInfo();
    
    /**
     * True when display info exists and at least one value is set. Callers check this before
     * render, because writeAttributes reads displayInfo fields directly and throws when it is
     * null.
     */
    boolean hasData() {
        return displayInfo != null && 
            (displayInfo.width > 0 || 
             displayInfo.height > 0 || 
             displayInfo.refreshRate > 0 || 
             displayInfo.name != null);
    }

    @Override
    public void render(StringBuffer buffer) {
        writeElement(buffer, HEADER_TAG);
    }

    @Override
    protected void writeAttributes(StringBuffer buffer) {
        addStringAttr(buffer, NAME_ATTR, displayInfo.name);
        addIntAttr(buffer, WIDTH_ATTR, displayInfo.width);
        addIntAttr(buffer, HEIGHT_ATTR, displayInfo.height);
        addIntAttr(buffer, REFRESH_ATTR, displayInfo.refreshRate);
    }
    
}
