/*
 * Wraps one configuration element describing an explorer category and reads its id, title and
 * parent attributes on every call. getFolders builds a fresh CategoryFolder list from the "folder"
 * children each time it is called. getActions builds the toolbar and menu contributions once and
 * caches them. Both the folders and the category itself get their model collections through a
 * getter that getGetter creates from the "collection-getter" attribute.
 */
package com.raldaro.toadext.explorer.registry;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.ICollectionGetter;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IViewPart;

public class Category {
	private final IConfigurationElement config;
	/**
	 * Cached Separator and CategoryAction objects; null until getActions first runs, after which
	 * later calls return the same instances and ignore their view argument.
	 */
	private List<Object> actions;
	
	public Category(IConfigurationElement config) {
		this.config = config;
	}
	
	public String getID() {
		return config.getAttribute("id");
	}

	public String getTitle() {
		return config.getAttribute("title");
	}
	
	public String getParentType() {
		return config.getAttribute("parent");
	}
	
	/**
	 * Creates new CategoryFolder objects and new getter instances on each call, one per "folder"
	 * child, in declaration order. A folder element with no collection-getter attribute gets a
	 * null getter.
	 */
	public List<CategoryFolder> getFolders() {
		List<CategoryFolder> result = new ArrayList<CategoryFolder>();
		
		for (IConfigurationElement child : config.getChildren("folder")) {
			String title = child.getAttribute("text");
			String imageKey = child.getAttribute("icon");
			
			ICollectionGetter<?> getter = getGetter(child);
			// zero-padded two-digit sequence id, e.g. "#01"
			String id = "#" + Integer.toString(101 + result.size()).substring(1);
			
			CategoryFolder folder = new CategoryFolder(title, imageKey,  id, getter);
			result.add(folder);
		}
		
		return result;
	}
	
	/**
	 * Returns null when the category element itself declares no collection-getter; otherwise a new
	 * getter instance is created for this call and asked for the schema's collection.
	 */
	public <T extends INamedModel> IModelCollection<T> getModelCollection(IMSchema schema) {
		ICollectionGetter<T> getter = getGetter(config);
		return getter == null ? null : getter.getCollection(schema);
	}

	@SuppressWarnings("unchecked")
	private <T extends INamedModel> ICollectionGetter<T> getGetter(IConfigurationElement c) {
		ICollectionGetter<T> result;
		
		if (c.getAttribute("collection-getter") == null) {
			result = null;
		} else try {
			result = (ICollectionGetter<T>) c.createExecutableExtension("collection-getter");
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
		
		return result;
	}
	
	public List<Object> getActions(IViewPart view) {
		if (actions == null) {
			actions = new ArrayList<Object>();
			
			// Only direct children of each "contribution-items" element are read, and children
			// named anything other than "separator" or "action" are skipped.
			for (IConfigurationElement items : config.getChildren("contribution-items")) {
				for (IConfigurationElement item : items.getChildren()) {
					if (item.getName().equals("separator")) {
						actions.add(new Separator());
					} else if (item.getName().equals("action")) {
						actions.add(new CategoryAction(view, item));
					}
				}
			}
		}
		
		return actions;
	}

	
}
