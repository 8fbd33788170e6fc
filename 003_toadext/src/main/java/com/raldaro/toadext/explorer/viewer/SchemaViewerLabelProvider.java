/*
 * Provides labels, icons and fonts for the schema tree's categories, folders, bookmarks and named
 * models. Elements that the recently used service contains are drawn in a bold copy of the tree's
 * font, which the provider creates once and disposes along with itself.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.Folder;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.lru.IRecentlyUsedService;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

public class SchemaViewerLabelProvider extends LabelProvider implements IFontProvider {

    private final IRecentlyUsedService recentlyUsedManager;
    private final Font font;

    /**
     * Only the first FontData entry is made bold and used; the new Font is owned here and released
     * in dispose.
     */
    public SchemaViewerLabelProvider(Tree tree) {
        FontData[] fontData = tree.getFont().getFontData();
        fontData[0].setStyle(SWT.BOLD);
        this.font = new Font(tree.getDisplay(), fontData[0]);
        this.recentlyUsedManager = PlatformUI.getWorkbench().getService(IRecentlyUsedService.class);
    }

    /**
     * A bookmark whose object lies in its connection's current schema shows just the name, such as
     * EMP; otherwise the schema is appended, as in EMP [HR]. The schema test compares references,
     * not names. Anything else must be an INamedModel or the cast fails.
     */
    public String getText(Object element) {
        if (element instanceof Category)
            return ((Category) element).getTitle();
        else if (element instanceof Folder)
            return ((Folder) element).getText();
        else if (element instanceof BookmarkList.Bookmark) {
            AbstractDBO dbo = ((BookmarkList.Bookmark) element).getDBO();
            if (dbo != null) {
                if (dbo.getConnection().getCurrentSchema() == dbo.getSchema())
                    return dbo.getName();
                else
                    return dbo.getName() + " [" + dbo.getSchema().getName() + "]";
            }
        }
        return ((INamedModel) element).getName();
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof Category) {
            Category category = (Category) element;
            return IconFactory.getImage(category.getID());
        } else if (element instanceof BookmarkList.Bookmark) {
            return IconFactory.get(((BookmarkList.Bookmark) element).getDBO());
        } else
            return IconFactory.get(element);
    }

    /**
     * Returning null leaves the viewer's default font in place.
     */
    public Font getFont(Object element) {
        if (recentlyUsedManager.contains(element))
            return font;
        else
            return null;
    }

    public void dispose() {
        if (font != null)
            font.dispose();
    }
}
