/*
 * Works out which model collection the single selected tree element belongs to. It climbs the
 * content provider's parent chain twice. The first climb finds the owning schema, falling back to
 * the connection's current schema. The second finds the nearest category or folder and returns its
 * collection for that schema.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.explorer.registry.CategoryFolder;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ModelCollectionComposite;
import com.raldaro.toadext.models.ModelSubCollection;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

class CollectionResolver {
  private final IStructuredSelection selection;
  private final SchemaViewerContentProvider contentProvider;
  private final Category category;

  CollectionResolver(IStructuredSelection selection, SchemaViewerContentProvider contentProvider, Category category) {
    this.selection = selection;
    this.contentProvider = contentProvider;
    this.category = category;
  }

  IModelCollection<?> getCurrentCollection()
  {
    // Multiple selections have no single collection and give null.
    if (selection.size() == 1)
    {
      IMSchema schema = getSelectedSchema(selection.getFirstElement());
      return findSelectedCollection(selection.getFirstElement(), schema);
    }
    return null;
  }

  private IMSchema getSelectedSchema(Object selected) {
    if (selected instanceof IMSchema)
    {
      return (IMSchema) selected;
    } else if (selected == null)
    {
      return contentProvider.getConnection().getCurrentSchema();
    } else
    {
      return getSelectedSchema(contentProvider.getParent(selected));
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private IModelCollection<?> findSelectedCollection(Object treeViewerElement, IMSchema schema)
  {
    if (treeViewerElement instanceof Category)
    {
      Category category = (Category) treeViewerElement;
      IModelCollection<?> collection = category.getModelCollection(schema);
      // A category without its own collection combines its folders' collections. Sub-collections
      // are replaced by their master, so for example four trigger folders filtering one triggers
      // collection add a single master to the set.
      if (collection == null && !category.getFolders().isEmpty())
      {
        Set<IModelCollection<?>> collections = new HashSet<>();
        for (CategoryFolder folder : category.getFolders())
        {
          IModelCollection<?> folderCollection = folder.getModelCollection(schema);
          if (folderCollection instanceof ModelSubCollection)
          {
            collections.add(((ModelSubCollection<?>) folderCollection).getMasterCollection());
          } else
          {
            collections.add(folderCollection);
          }
        }
        return new ModelCollectionComposite(collections, INamedModel.class);
      } else
      {
        return collection;
      }
    } else if (treeViewerElement instanceof CategoryFolder)
    {
      CategoryFolder folder = (CategoryFolder) treeViewerElement;
      return folder.getModelCollection(schema);
    } else if (treeViewerElement != null)
    {
      // Plain model elements defer to the nearest category or folder above them.
      Object parent = contentProvider.getParent(treeViewerElement);
      return findSelectedCollection(parent, schema);
    } else
    {
      // Null here means the climb passed the top without meeting a category or folder; the
      // resolver's own category, if any, answers instead.
      if (category == null)
      {
        return null;
      } else
      {
        return category.getModelCollection(schema);
      }
    }
  }
}
