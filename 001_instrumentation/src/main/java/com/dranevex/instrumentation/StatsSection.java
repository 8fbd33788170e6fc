package com.dranevex.instrumentation;

final class StatsSection extends XmlElement {
    
    private static final String HEADER_TAG = Uuid.unscramble("");
    private static final String ATTR_A = Uuid.unscramble("");
    private static final String ATTR_B = Uuid.unscramble("");
    private static final String ATTR_C = Uuid.unscramble("ielemr");
    private static final String ATTR_D = Uuid.unscramble("seerbwo");
    
    private final DisplayInfo displayInfo = XmlElement.context.getDisplayInfo();
    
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
        addStringAttr(buffer, ATTR_A, displayInfo.name);
        addIntAttr(buffer, ATTR_B, displayInfo.width);
        addIntAttr(buffer, ATTR_C, displayInfo.height);
        addIntAttr(buffer, ATTR_D, displayInfo.refreshRate);
    }
    
}
