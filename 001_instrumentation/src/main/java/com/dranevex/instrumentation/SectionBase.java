/*
 * Base for sections whose children always end with a HostSection followed by a HashElement, after
 * whatever the superclass writes. writeChildren is final, so subclasses cannot reorder or drop
 * these two.
 */
package com.dranevex.instrumentation;

import java.util.Hashtable;

abstract class SectionBase extends AbstractParamSection {
	
    private final HostSection headerSection = new HostSection();
    private final HashElement footerSection = new HashElement();
    
	protected SectionBase(Uuid keyParam, SectionContent parentParam, Hashtable infoParam) {
        super(keyParam, parentParam, infoParam);
    }

    @Override
    protected final void writeChildren(StringBuffer buffer) {
        super.writeChildren(buffer);
        headerSection.render(buffer);
        footerSection.render(buffer);
    }

    @Override
    protected boolean hasChildren() {
        return true;
    }

}
