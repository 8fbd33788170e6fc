/*
 * Supplies a JFace tree viewer with a connection's contents: schemas, then category folders or
 * model-collection entries, and a spec's body below the spec. getChildren records each child's
 * parent so getParent and findSchema can walk back up to the owning schema. Collections that are
 * not resolved yet show no children and are passed to the connection to resolve asynchronously,
 * and each collection read gets the current TreeViewUpdater as a listener. inputChanged sets the
 * connection and updater and clears the caches, so the provider depends on it running before
 * children are requested.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.explorer.registry.CategoryFolder;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISpec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class SchemaViewerContentProvider implements ITreeContentProvider {

    private final Category category;
    /**
     * Child-to-parent map filled by getChildren; an element returned under two parents keeps
     * whichever parent was expanded last.
     */
    private final Map<Object, Object> parents = new HashMap<Object, Object>();
    /**
     * Folder lists cached per category and schema name, so category.getFolders runs once for each
     * pair until the input changes.
     */
    private final Map<String, List<CategoryFolder>> folders = new HashMap<String, List<CategoryFolder>>();
    private final Set<IModelCollection<INamedModel>> modelCollections = new HashSet<IModelCollection<INamedModel>>();
    private TreeViewUpdater<INamedModel> updater;
    private IMConnection cn;
    private TreeViewer categoryViewer;

    public SchemaViewerContentProvider(Category category) {
        this.category = category;
    }

    public final void dispose() {
        unregisterModelCollectionListener();
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        categoryViewer = (TreeViewer) viewer;
        cn = (IMConnection) newInput;

        // Listeners from the previous input's collections are removed before the updater is
        // replaced, so those collections stop notifying the old updater.
        unregisterModelCollectionListener();
        updater = new TreeViewUpdater<INamedModel>(categoryViewer);
        parents.clear();
        folders.clear();
    }

    protected IMConnection getConnection() {
        return cn;
    }

    public Object[] getElements(Object inputElement) {
        return doGetElements();
    }

    protected Object[] doGetElements() {
        IMConnection connection = getConnection();
        if ((connection != null) && connection.isLoggedOn()) {
            // With schemas shown, the visible schemas are the roots; otherwise the current
            // schema's children are the roots, with the current schema recorded as their parent.
            if (((CategoryViewer) categoryViewer).isShowSchemas())
                return connection.getVisibleSchemas().toArray();
            return getChildren(connection.getCurrentSchema());
        }
        return new Object[0];
    }

    public final Object[] getChildren(Object parentElement) {
        Object[] children = doGetChildren(parentElement);
        // Recording the parent here is what lets findSchema later resolve a folder's schema.
        for (Object child : children)
            parents.put(child, parentElement);
        return children;
    }

    protected Object[] doGetChildren(Object element) {
        Object[] children = new Object[0];
        if (element instanceof IMSchema)
            children = getCategoryChildren(category, (IMSchema) element);
        else if (element instanceof CategoryFolder)
            children = getFolderChildren((CategoryFolder) element);
        else if (element instanceof ISpec) {
            IBody body = ((ISpec) element).getBody();
            // A spec with no body has no children and gets an empty array.
            if (body != null)
                return new Object[] { body };
        }

        return children;
    }

    protected Object[] getFolderChildren(CategoryFolder folder) {
        IMSchema schema = findSchema(folder);
        // If the folder's parent chain reaches no schema, the connection's current schema supplies
        // the collection instead.
        return getCollectionChildren(folder.getModelCollection(schema == null ? cn.getCurrentSchema() : schema));
    }

    protected Object[] getCategoryChildren(Category category, IMSchema schema) {
        Object[] children;

        List<CategoryFolder> folders = getFolders(category, schema);
        // Folders take precedence; only an empty folder list shows the category's own collection
        // directly.
        if (!folders.isEmpty())
            children = folders.toArray();
        else
            children = (getCollectionChildren(category.getModelCollection(schema)));

        return children;
    }

    private List<CategoryFolder> getFolders(Category category, IMSchema schema) {
        // For example, category ID "T" and schema "HR" give the key "T#HR".
        String key = category.getID() + "#" + schema.getName();
        List<CategoryFolder> list = folders.get(key);
        if (list == null) {
            list = category.getFolders();
            folders.put(key, list);
        }

        return list;
    }

    private Object[] getCollectionChildren(IModelCollection<INamedModel> collection) {
        registerCollection(collection);
        if (collection.isResolved()) {
            try {
                // Events stay off only while the array is built; the finally block turns them back
                // on even if toArray throws.
                collection.setFireEvents(false);
                return collection.toArray();
            } finally {
                collection.setFireEvents(true);
            }
        } else
            cn.asyncResolveCollection(collection);
        return new Object[0];
    }

    private IMSchema findSchema(Object element) {
        if (element == null)
            return null;
        if (element instanceof IMSchema)
            return (IMSchema) element;
        // Climbs the parent map one step per call; it returns null at a root or at any element
        // with no recorded parent.
        return findSchema(parents.get(element));
    }

    public final Object getParent(Object element) {
        return parents.get(element);
    }

    public final boolean hasChildren(Object element) {
        // Builds the full child list, so it also records parents, registers listeners and may
        // start asynchronous resolution.
        return getChildren(element).length > 0;
    }

    private void registerCollection(IModelCollection<INamedModel> collection) {
        modelCollections.add(collection);
        collection.addListener(updater);
    }

    private void unregisterModelCollectionListener() {
        for (IModelCollection<INamedModel> collection : modelCollections)
            collection.removeListener(updater);
        modelCollections.clear();
    }
}
