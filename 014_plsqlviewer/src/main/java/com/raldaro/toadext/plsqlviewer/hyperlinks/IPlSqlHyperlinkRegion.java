/*
 * A text region that also carries the object a hyperlink over that region leads to.
 */
package com.raldaro.toadext.plsqlviewer.hyperlinks;

import org.eclipse.jface.text.IRegion;

public interface IPlSqlHyperlinkRegion extends IRegion {

    public Object getTarget();
}
