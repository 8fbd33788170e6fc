/*
 * Loads every configuration element contributed to the explorer categories extension point once,
 * at construction, and keeps each one as a Category in registry order. The package-private
 * constructor accepts any IExtensionRegistry; the public one uses the platform's registry.
 */
package com.raldaro.toadext.explorer.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class CategoryRegistry {
	static final String EXPLORER_CATEGORIES_ID = "com.raldaro.toadext.explorer.categories";
	private final List<Category> categories = new ArrayList<Category>();
	
	public CategoryRegistry() {
		this(Platform.getExtensionRegistry());
	}

	CategoryRegistry(IExtensionRegistry reg) {
		for (IConfigurationElement config : reg.getConfigurationElementsFor(EXPLORER_CATEGORIES_ID)) {
			addCategory(config);
		}
	}

	private void addCategory(IConfigurationElement config) {
		Category category = new Category(config);
		categories.add(category);
	}
	
	public List<Category> getCategories() {
		// A read-only view of the live list, so callers see the categories but cannot add or
		// remove them.
		return Collections.unmodifiableList(categories);
	}

	public Category getCategory(String id) {
		for (Category cat : categories) {
			// The first match in registry order wins, and null is returned when no category has
			// the id.
			if (cat.getID().equals(id)) return cat;
		}
		
		return null;
	}
	
	

}
