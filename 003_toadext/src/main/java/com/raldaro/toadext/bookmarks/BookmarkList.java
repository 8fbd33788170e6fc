/*
 * Keeps a shared, persisted list of bookmarks to stored database objects. Each bookmark is
 * identified by connection UUID, schema, type and name, not by a live object reference. store
 * writes the list as XStream XML into a dialog-settings file. restore reads it back, keeping only
 * bookmarks whose connection the connection service still knows. Each bookmark resolves its object
 * lazily through that service, and put removes the bookmark once its resolved object is dropped.
 */
package com.raldaro.toadext.bookmarks;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelEvent;
import com.raldaro.toadext.models.AbstractModel;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.services.IConnectionService;
import com.thoughtworks.xstream.XStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.PlatformUI;

public class BookmarkList extends ModelCollection<BookmarkList.Bookmark> {
    /**
     * Shared instance that the explorer activator restores at start and stores at stop; the public
     * constructor still allows separate lists to be made.
     */
    private static BookmarkList instance = new BookmarkList();
    private final XStream xStream = new XStream();
    private final IDialogSettings settings = new DialogSettings("bookmarks");

    public static BookmarkList getDefault() {
        return instance;
    }

    public BookmarkList() {
        // Bookmark is allowed here so that restore can deserialize the stored entries through this
        // XStream instance.
        xStream.allowTypes(new Class[] { Bookmark.class });
    }
    
    public void store(String fileName) {
        try {
            // The models are copied into an ArrayList so the stored XML is a plain list, which
            // restore casts back to List<Bookmark>.
            settings.put("bookmarks", xStream.toXML(new ArrayList<Bookmark>(getModels())));
            settings.save(fileName);
        } catch (IOException e) {
        }
    }

    public void restore(String fileName) {
        // Clearing first means a missing or unreadable file leaves the list empty rather than
        // mixing old and new entries.
        clear();
        
        try {
            settings.load(fileName);
            String xml = settings.get("bookmarks");
            
            if(xml != null) {
                List<Bookmark> list = (List<Bookmark>)xStream.fromXML(xml);
                IConnectionService service = PlatformUI.getWorkbench().getService(IConnectionService.class);
                
                for(Bookmark bookmark : list) {
                    // Bookmarks for connections the service no longer returns are skipped. A
                    // malformed UUID throws and lands in the generic catch below, which ends the
                    // loop for all remaining entries.
                    if(service.getConnection(UUID.fromString(bookmark.connectionUUID)) != null) {
                        put(bookmark);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // no stored bookmarks yet
        } catch (Exception e) {
            // Any other failure, such as unreadable XML or a failed cast, is logged as an error,
            // and the bookmarks put so far stay in the list.
            ToadextPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, 
                                                               "com.raldaro.toadext.explorer", e.getMessage()));
        }
    }
    
    /**
     * When the bookmark's object resolves now, a listener on that object removes the bookmark on
     * DROPPED. If the connection, schema or object cannot be found, no listener is attached and
     * the bookmark is only added.
     */
    public void put(final Bookmark entry) {
        AbstractStoredDBO dbo = entry.getDBO();
        
        if(dbo != null) {
            /* Remove the bookmark once its object is dropped. */
            dbo.addListener(new IModelListener<AbstractStoredDBO>() {
                public void handleEvent(ModelEvent<AbstractStoredDBO> event) {
                    if(event.type == ModelEventType.DROPPED) {
                        remove(entry);
                    }
                }
            });
        }
        
        super.put(entry);
    }
    
    public static class Bookmark extends AbstractModel implements INamedModel {
        private final String connectionUUID;
        private final String dboType;
        private final String dboName;
        private final String dboSchema;
        /**
         * Set by getDBO once the object is missing from its schema. After that, getDBO returns
         * null without looking again, and equals treats the bookmark as unequal to everything.
         */
        private boolean deleted;
        
        Bookmark(String connectionUUID, String dboSchema, String dboType, String dboName) {
            this.connectionUUID = connectionUUID;
            this.dboSchema = dboSchema;
            this.dboType = dboType;
            this.dboName = dboName;
        }
        
        /**
         * Captures the object's identity as strings, so the bookmark holds no reference to the
         * live object.
         */
        public Bookmark(AbstractStoredDBO dbo) {
            connectionUUID = dbo.getConnection().getUUID().toString();
            dboType = dbo.getType().getName();
            dboName = dbo.getName();
            dboSchema = dbo.getSchema().getName();
        }
        
        /**
         * Looks the object up by name and type in its schema's object map on every call. Returns
         * null when the connection or schema is not found, when the bookmark is already marked
         * deleted, or when the model found is not an AbstractStoredDBO. A missing object sets
         * deleted for good.
         */
        public AbstractStoredDBO getDBO() {
            IMSchema schema = findSchema(connectionUUID, dboSchema);
            
            if(schema != null && !deleted) {
                INamedModel model = schema.getObjectMap().get(dboName, dboType);
                deleted = model == null;
                
                return model instanceof AbstractStoredDBO ? (AbstractStoredDBO)model : null;
            } else {
                return null;
            }
        }
        
        private static IMSchema findSchema(String connectionUUID, String schemaName) {
            IConnectionService service = PlatformUI.getWorkbench().getService(IConnectionService.class);
            IMConnection connection = service.getConnection(UUID.fromString(connectionUUID));
            
            return connection == null ? null : connection.getSchema(schemaName);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)o;
                // Equality needs all four key parts to match and neither side to be deleted, so a
                // deleted bookmark is unequal even to itself.
                return !deleted && !bookmark.deleted && (connectionUUID.equals(bookmark.connectionUUID) && 
                                                         dboName.equals(bookmark.dboName) &&
                                                         dboSchema.equals(bookmark.dboSchema) &&
                                                         dboType.equals(bookmark.dboType));
            }
            
            return false;
        }

        @Override
        public int hashCode() {
            // Hashing only the name agrees with equals, since equal bookmarks always share a name.
            return dboName.hashCode();
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(connectionUUID)).append("/").append(dboSchema).
                   append("/").append(dboType).append("/").append(dboName).toString();
        }

        public String getName() {
            return dboName;
        }

        public String getDisplayName() {
            AbstractStoredDBO dbo = getDBO();
            // Falls back to the stored name when the object cannot be resolved.
            return dbo == null ? dboName : dbo.getDisplayName();
        }
    }

    /**
     * Iterates a copy of the models, so removals during the scan do not affect the loop, and
     * compares each bookmark's resolved object by identity. Resolving can mark bookmarks deleted
     * as a side effect.
     */
    public Bookmark getEntry(AbstractStoredDBO dbo) {
        for(Bookmark bookmark : new ArrayList<Bookmark>(getModels())) {
            if(bookmark.getDBO() == dbo) {
                return bookmark;
            }
        }
        
        return null;
    }
}
