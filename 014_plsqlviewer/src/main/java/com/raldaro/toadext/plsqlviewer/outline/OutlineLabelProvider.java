/*
 * Produces outline labels and icons for parsed PL/SQL units. Named units, other than anonymous
 * create blocks, show their name passed through Str.mask, with parameter names appended when that
 * option is on. Unnamed blocks show a fixed placeholder. Anything else shows a shortened first
 * line of its source. Icons come from IconFactory, with a generic statement icon as the fallback.
 */
package com.raldaro.toadext.plsqlviewer.outline;

import com.raldaro.toadext.core.parser.CreateAnonymousBlock;
import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IParameterizedUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.CommaSeparatedList;
import com.raldaro.toadext.util.Str;

import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class OutlineLabelProvider extends LabelProvider {
	private boolean showParameterList;
	
	public String getText(Object element) {
		// CreateAnonymousBlock is excluded even though it is a named unit, so it falls through to
		// the block or source-text branches.
		if (element instanceof INamedUnit && !(element instanceof CreateAnonymousBlock)) {
			String name = ((INamedUnit)element).getName();
			
			if (showParameterList && (element instanceof IParameterizedUnit)) {
				List<Parameter> parameters = ((IParameterizedUnit)element).getParameters();
				if (!parameters.isEmpty()) {
					// Parameter names are collected in a CommaSeparatedList built with " ", and
					// its text is appended directly after the masked name. A unit with no
					// parameters gets just the name.
					CommaSeparatedList str = new CommaSeparatedList( " " );
					for (Parameter p : parameters)
						str.append(p.getName());
					return Str.mask(name, Str.MASK_TO_LOWERCASE) + str.toString();
				}
			}
			
			return Str.mask(name, Str.MASK_TO_LOWERCASE);
		}
		else if (element instanceof IPlSqlBlock)
			return "<anonymous block>";
		
		// Runs of spaces or tabs collapse to one space and only the text before the first line
		// break is kept. Example: source "SELECT  1\nFROM dual" becomes "SELECT 1".
		String text = ((IPlSqlUnit)element).getSource();
		text = text.replaceAll("[ \\t]+", " ");
		text = text.split("[\\r\\n]")[0];
		// Text over 100 characters keeps its first 99 plus "...". Otherwise "..." is added
		// whenever the result differs from the raw source, so "SELECT 1" from the example above
		// shows as "SELECT 1...", and even a one-line "a  b" shows as "a b...".
		return text.length() > 100 ? text.substring(0, 99) + "..." : text.equals(((IPlSqlUnit)element).getSource()) ? text : text + "...";
	}
	
	@Override
	public Image getImage(Object element) {
		// IconFactory.get picks an icon for the element; the "statement" icon covers elements it
		// has no icon for.
		Image image = IconFactory.get(element);
		if (image == null)
			image = IconFactory.getImage("statement");		
		return image;
	}

	public void setShowParameterList(boolean showParameterList) {
		this.showParameterList = showParameterList;
	}
}
