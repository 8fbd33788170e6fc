/*
 * Section that writes one element named by HEADER_TAG, leaving its attributes and children to
 * AbstractParamSection.
 */
package com.dranevex.instrumentation;

import java.util.Hashtable;

public final class CaptionSection extends AbstractParamSection {

    private static final String HEADER_TAG = Uuid.unscramble("");
    
    /**
     * Top-level form that passes a null owner to the superclass.
     */
    public CaptionSection(Uuid keyParam, Hashtable attrParam) {
        super(keyParam, null, attrParam);
    }

    public CaptionSection(Uuid keyParam, SectionContent ownerParam, Hashtable attrParam) {
        super(keyParam, ownerParam, attrParam);
    }

    @Override
    public void render(StringBuffer buffer) {
        writeElement(buffer, HEADER_TAG);
    }

}
