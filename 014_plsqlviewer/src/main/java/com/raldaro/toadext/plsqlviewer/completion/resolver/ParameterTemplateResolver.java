/*
 * Collects parameter proposals visible at an editor offset. The parser finds the parameterized
 * unit around the offset, and the loop then climbs the parent chain so that parameters of
 * enclosing units are offered too. Only parameters whose direction matches are kept.
 */
package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.IParameterizedUnit;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class ParameterTemplateResolver {
private final IPlSqlParser parser;

	public ParameterTemplateResolver(IPlSqlParser parser) {
		this.parser = parser;
	}

	/**
	 * Generates a list of parameter templates.
	 * 
	 * @param offset
	 *            the current offset
	 * @param direction
	 *            the {@code Parameter} direction
	 * @return The list of parameter templates.
	 */
	public List<PlSqlTemplate> getTemplates(int offset, int direction) {
		List<PlSqlTemplate> templates = new ArrayList<PlSqlTemplate>();
		IPlSqlUnit unit = parser.findUnit(new OffsetFilter(offset, IParameterizedUnit.class));
		// Stops when getParent returns null; inner units are visited first, so a name declared
		// again in an outer unit is listed twice.
		while (unit != null) {
			// Parents that take no parameters are skipped, but the climb goes on through them.
			if (unit instanceof IParameterizedUnit) {
				for (Parameter parameter : ((IParameterizedUnit) unit).getParameters()) {
					if (parameter.isDirection(direction)) {
						Image icon = IconFactory.get(parameter);
						// Relevance 80 sorts these above zero-relevance templates in
						// CompletionProposalComparator's descending order.
						templates.add(new PlSqlTemplate(parameter.getName(), icon, parameter.getName() + " - " + parameter.getDataType(),
								null, 80));
					}
				}
			}
			unit = unit.getParent();
		}
		return templates;
	}
}
