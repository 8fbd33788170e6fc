/*
 * Builds completion templates for the methods of one package model, keeping only methods whose
 * type is the very instance passed in, since `==` compares references. Each template's pattern is
 * the method's display name followed by one `${param}` variable per parameter, joined through
 * CommaSeparatedList. Every `$` in names is doubled so the template engine does not read it as a
 * variable.
 */
package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.ModelPlDocResolver;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.CommaSeparatedList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.graphics.Image;

public class PackageMethodTemplateResolver {
	private final IMPackage pkg;

	public PackageMethodTemplateResolver(IMPackage pkg) {
		this.pkg = pkg;
	}

	/**
	 * Generates a list of method templates.
	 * 
	 * @param type
	 *            the requested methods type
	 * @return The list of method templates.
	 */
	public List<Template> getTemplates(IType type) {
		List<Template> templates = new ArrayList<Template>();
		for (IMethod method : pkg.getMethods()) {
			if (method.getType() == type) {
				Image icon = IconFactory.get(method);
				String name = method.getDisplayName();
				String description = name + method.getParameterString();
				CommaSeparatedList pattern = new CommaSeparatedList(name.replace("$", "$$"));
				for (Parameter param : method.getParameters()) {
					pattern.append("${", param.getName().replace("$", "$$"), "}");
				}
				// Relevance 0, and a ModelPlDocResolver over the method supplies the documentation
				// shown beside the proposal.
				templates.add(new PlSqlTemplate(name, icon, description, pattern.toString(),
						new ModelPlDocResolver(method), 0));
			}
		}
		return templates;
	}
}
