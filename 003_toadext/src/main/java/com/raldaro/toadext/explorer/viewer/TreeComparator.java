/*
 * Orders tree elements: folders among themselves by their own ordering, categories by their
 * position in the category registry, a folder ahead of a category, and every other pair by the
 * default viewer comparison.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.explorer.registry.CategoryRegistry;
import com.raldaro.toadext.models.Folder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

class TreeComparator extends ViewerComparator {

    private final Map<String, Integer> categoryMap = new HashMap<String, Integer>();

    public TreeComparator() {
        this(new CategoryRegistry());
    }

    /**
     * Ranks each category ID by its index in the registry's list, so the third category gets 2 and
     * sorts after the first two.
     */
    TreeComparator(CategoryRegistry categoryRegistry) {
        List<Category> categories = categoryRegistry.getCategories();
        for (int i = 0; i < categories.size(); i++)
            categoryMap.put(categories.get(i).getID(), i);
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        if ((e1 instanceof Folder) && (e2 instanceof Folder))
            return ((Folder) e1).compareTo((Folder) e2);
        else if ((e1 instanceof Category) && (e2 instanceof Category))
            return categoryMap.get(((Category) e1).getID()).compareTo(categoryMap.get(((Category) e2).getID()));
        else if ((e1 instanceof Folder) && (e2 instanceof Category))
            return -1;
        else
            return super.compare(viewer, e1, e2);
    }
}
