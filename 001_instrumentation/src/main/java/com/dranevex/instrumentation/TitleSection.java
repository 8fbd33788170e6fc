/*
 * Writes one element named by HEADER_TAG, leaving attributes and children to AbstractParamSection.
 */
package com.dranevex.instrumentation;

import java.util.Hashtable;

public final class TitleSection extends AbstractParamSection {
    
    private static final String HEADER_TAG = Uuid.unscramble("");

    /**
     * Top-level form where the parent section is null.
     */
    public TitleSection(Uuid Key, Hashtable infoParam) {
        super(Key, null, infoParam);
    }

    public TitleSection(Uuid Key, SectionContent parent, Hashtable infoParam) {
        super(Key, parent, infoParam);
    }

    @Override
    public void render(StringBuffer buffer) {
        writeElement(buffer, HEADER_TAG);
    }

}
