/*
 * Bundle activator for the explorer plugin. On start it restores the shared bookmark list from a
 * file in the ToadextPlugin state location and loads bundle images. On stop it saves the bookmarks
 * and then clears the static instance.
 */
package com.raldaro.toadext.explorer;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.ui.IconFactory;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.raldaro.toadext.explorer";
    private static Activator plugin;
    
    public Activator() {
        plugin = this;
    }
    
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        BookmarkList.getDefault().restore(getBookmarkStoreFilename());
        IconFactory.loadBundleImages(getBundle());
    }

    public void stop(BundleContext context) throws Exception {
        // Saving happens before super.stop, while the bundle is still active.
        BookmarkList.getDefault().store(getBookmarkStoreFilename());
        
        plugin = null;
        
        super.stop(context);
    }

    private String getBookmarkStoreFilename() {
        return new File(ToadextPlugin.getDefault().getStateLocation().toFile(), 
                        "bookmarks.dat").getAbsolutePath();
    }
        
    public static Activator getDefault() {
        return plugin;
    }
    
    /**
     * Returns the dialog-settings section named after the class, creating it on first use. The
     * plugin must be started, since getDefault returns null after stop.
     */
    public static IDialogSettings getSettings(Class<?> type) {
        IDialogSettings dialogSettings = getDefault().getDialogSettings();
        
        return dialogSettings.getSection(type.getName()) == null ?
               dialogSettings.addNewSection(type.getName()) :
               dialogSettings.getSection(type.getName());
    }    
}
