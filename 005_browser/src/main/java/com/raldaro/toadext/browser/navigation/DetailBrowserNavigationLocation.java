/*
 * Records where the detail browser stands as a navigation-history entry: which database object is
 * shown (connection UUID, name, type, schema, all kept as strings) and which detail tab and viewer
 * context are selected. The constructor captures the object identity once, and update refreshes
 * the tab state from the browser's current viewer. mergeInto lets the history collapse repeated
 * visits to the same object into the existing entry. restoreLocation turns the stored strings back
 * into a live object through the connection service and asks the browser to show it again with the
 * saved context.
 */
package com.raldaro.toadext.browser.navigation;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IUnknownDBO;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.services.IConnectionService;

import java.util.UUID;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;

public class DetailBrowserNavigationLocation
    extends NavigationLocation implements IDBONavigationLocation {
    /**
     * Null when the location was built for a non-new entry, an unknown object or no object; getDBO
     * then returns null and mergeInto treats the current entry as free to overwrite.
     */
    private String uuid;
    private String name;
    private String type;
    private String schema;
    /**
     * Tab state below is filled only by update, so it stays at defaults until a detail viewer
     * exists.
     */
    private int tabIndex;
    private String tabName;
    private IDBONavigationContext context;

    /**
     * Taken from the browser's site so getDBO can resolve the stored UUID back to a connection
     * later.
     */
    private final IConnectionService connectionService;

    public DetailBrowserNavigationLocation(DetailBrowser browser, boolean isNewLocation) {
        super(browser);
        this.connectionService =
            browser.getSite().getService(IConnectionService.class);
        AbstractDBO dbo = browser.getCurrentDBO();
        // Unknown objects are not recorded, so such an entry keeps a null uuid and restores
        // nothing.
        if ((isNewLocation) && (dbo != null) && (!(dbo instanceof IUnknownDBO))) {
            this.uuid = dbo.getConnection().getUUID().toString();
            this.name = dbo.getName();
            this.type = dbo.getType().getName();
            if (dbo.getSchema() != null) {
                this.schema = dbo.getSchema().getName();
            }
            // Captures the tab selected at creation time; the identity fields above must be set
            // first because they are not touched by update.
            update();
        }
    }

    @Override
    public boolean mergeInto(INavigationLocation currentLocation) {
        if ((currentLocation != null) && (currentLocation instanceof DetailBrowserNavigationLocation)) {
            DetailBrowserNavigationLocation dbLocation = (DetailBrowserNavigationLocation) currentLocation;

            // Refreshes this entry's tab and context before copying them, so the merged entry
            // reflects the tab selected now rather than at construction.
            update();

            // A current entry with no uuid is always overwritten; one with a uuid is overwritten
            // only when it names the same object, otherwise the history keeps both.
            if ((dbLocation.uuid != null) && (!isSameLocation(dbLocation))) {
                return false;
            }

            dbLocation.uuid = this.uuid;
            dbLocation.name = this.name;
            dbLocation.type = this.type;
            dbLocation.schema = this.schema;

            dbLocation.tabIndex = this.tabIndex;
            dbLocation.tabName = this.tabName;
            dbLocation.context = this.context;

            return true;
        }
        return false;
    }

    /**
     * Compares connection, name and type first, then schema with nulls allowed: both null gives
     * true, only this schema null gives false, only the other null gives false.
     */
    private boolean isSameLocation(DetailBrowserNavigationLocation other) {
        boolean same = true;

        same = same && other.uuid.equals(this.uuid);
        same = same && other.name.equals(this.name);
        same = same && other.type.equals(this.type);

        if (!same) {
            return false; // not a possibility that the location are the same, we can stop here
        } else if (other.schema != null) {
            return other.schema.equals(this.schema);
        } else if (this.schema == null) {
            return true;
        }
        return false;
    }

    @Override
    public void restoreLocation() {
        // The stored object is looked up again on every restore, so a dropped object yields null
        // and nothing is shown.
        DetailBrowser browser = (DetailBrowser) getEditorPart();
        INamedModel dbo = getDBO();
        if (dbo instanceof AbstractDBO) {
            browser.showDBO((AbstractDBO) dbo, context, false);
        }
    }

    @Override
    public INamedModel getDBO() {
        if (uuid == null) {
            return null;
        }

        // Synonyms are found by name alone, checking the user's own synonyms before public ones,
        // so a private synonym hides a public one of the same name.
        IMConnection conn = connectionService.getConnection(UUID.fromString(uuid));

        if (type.equals("SYNONYM")) {
            MSynonym synonym = conn.getUser().getSynonyms().get(name);
            if (synonym == null) {
                synonym = conn.getPublicSynonyms().get(name);
            }
            return synonym;
        } else if (type.equals("DATABASE LINK")) {
            // Database links live in their own per-schema lookup rather than the schema's object
            // map used for all other types.
            return conn.getSchema(schema).getDatabaseLink(name);
        }
        return conn.getSchema(schema).getObjectMap().get(name, type);
    }

    @Override
    public String getText() {
        // For name EMP with a selected tab Columns this gives "EMP - Columns Details".
        return name + " - " + tabName + " Details";
    }

    @Override
    public void saveState(IMemento memento) {
    }

    @Override
    public void restoreState(IMemento memento) {
    }

    /**
     * Final because the constructor calls it, so no subclass override can run before the subclass
     * is initialised; with no current viewer the previous tab values are left as they were.
     */
    public final void update() {
        AbstractObjectViewer viewer = ((DetailBrowser) getEditorPart()).getCurrentDetailViewer();
        if (viewer != null) {
            CTabFolder tf = viewer.getTabFolder();
            this.tabIndex = tf.getSelectionIndex();
            this.tabName = tf.getItem(tabIndex).getText();
            this.context = viewer.getContext();
        }
    }
}
