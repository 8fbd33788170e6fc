/*
 * Collects ModelTemplates keyed by the underlying database object, so that a synonym and its
 * target normally yield a single entry.
 */
package com.raldaro.toadext.plsqlviewer.completion.templates;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISynonym;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.templates.Template;

public class ModelTemplateMap {
	private final Map<INamedModel, Template> templates = new HashMap<INamedModel, Template>();

	public void add(IModelCollection<? extends INamedModel> models) {
		for (INamedModel model : models) {
			ModelTemplate template = new ModelTemplate(model);
			// Synonyms key on their target object, and a synonym whose target is null is dropped.
			INamedModel dbo = model instanceof ISynonym ? ((ISynonym) model).getDBO() : model;
			if (dbo != null) {
				// The first template for an object wins. A later one is kept under its own key
				// only when its display name differs, such as a differently named synonym.
				if (!templates.containsKey(dbo)) {
					templates.put(dbo, template);
				} else if (!dbo.getDisplayName().equals(model.getDisplayName())) {
					templates.put(model, template);
				}
			}
		}
	}

	public List<Template> getTemplates() {
		// Returns a new list in HashMap order, which is unspecified.
		return new ArrayList<Template>(templates.values());
	}
}
