/*
 * A document Position that records the object a hyperlink points to, so the detector can find it
 * among the document's positions.
 */
package com.raldaro.toadext.plsqlviewer.hyperlinks;

import com.raldaro.toadext.models.ISpec;

import org.eclipse.jface.text.Position;

public class PlSqlHyperlinkPosition extends Position implements IPlSqlHyperlinkRegion {
	private final Object target;

    public PlSqlHyperlinkPosition(int offset, int length, Object target) {
        super(offset, length);
        this.target = target;
    }
	
	/**
	 * When the target is a spec that has a body, the body is returned in place of the spec, so
	 * following the link opens the body. A spec with no body, or any other target, is returned
	 * unchanged.
	 */
	public Object getTarget() {
		if (target instanceof ISpec && ((ISpec)target).getBody() != null)
			return ((ISpec)target).getBody();
		return target;
	}
}
