/*
 * Writes an element named by HEADER_TAG whose FOOTER_TAG attribute holds the entry name. After the
 * superclass children it always writes its own PlatformSection, and it writes its ExtraSection
 * only when that has content. Both sub-sections are created fresh for each NamedSection.
 */
package com.dranevex.instrumentation;

import java.util.Hashtable;

public final class NamedSection extends AbstractParamSection {

    private static final String HEADER_TAG = Uuid.unscramble("");
    private static final String FOOTER_TAG = Uuid.unscramble(""); 
    
    private final PlatformSection valueSection;
    private final ExtraSection extraSection;
    private final String entryName;

    /**
     * Top-level form with no parent section.
     */
    public NamedSection(Uuid key, String objName, Hashtable attrArg) {
        this(key, objName, null, attrArg);
    }

    public NamedSection(Uuid key, String objName, SectionContent parent, Hashtable attrArg) {
        super(key, parent, attrArg);
        this.entryName = objName;
        this.valueSection = new PlatformSection();
        this.extraSection = new ExtraSection();
    }

    @Override
    public void render(StringBuffer sb) {
        writeElement(sb, NamedSection.HEADER_TAG);
    }

    @Override
    protected void writeAttributes(StringBuffer buffer) {
        super.writeAttributes(buffer);
        addStringAttr(buffer, NamedSection.FOOTER_TAG, this.entryName);
    }

    @Override
    protected void writeChildren(StringBuffer buffer) {
        // The order is fixed: inherited children first, then the platform section, then the
        // optional extra section.
        super.writeChildren(buffer);
        valueSection.render(buffer);
        if (extraSection.hasContent()) {
            extraSection.render(buffer);
        }
    }

}
