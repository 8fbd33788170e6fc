/*
 * Plug-in activator that keeps a static shared instance, set in the constructor and cleared in
 * stop. It also offers helpers that fetch or create dialog-settings sections keyed by a class name
 * and an optional sub-name.
 */
package com.raldaro.toadext.browser;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ToadextBrowserPlugin extends AbstractUIPlugin
{
    // The plug-in ID
    public static final String PLUGIN_ID = "com.raldaro.toadext.browser";
    
    // The shared instance
    private static ToadextBrowserPlugin plugin;
    
    /**
     * The constructor
     */
    public ToadextBrowserPlugin()
    {
        // The instance is published at construction, before start runs.
        plugin = this;
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Cleared before super.stop, so getDefault returns null afterwards and getSettings would
        // then throw NullPointerException.
        plugin = null;
        super.stop(context);
    }
    
    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static ToadextBrowserPlugin getDefault()
    {
        return plugin;
    }
    
    /**
     * Uses the class's fully qualified name as the section key and creates the section on first
     * use; later calls return the stored section.
     */
    public static IDialogSettings getSettings(Class<?> clazz)
    {
        IDialogSettings section = getDefault().getDialogSettings();
        if(section.getSection(clazz.getName()) == null)
        {
            return section.addNewSection(clazz.getName());
        }
        return section.getSection(clazz.getName());
    }
    
    /**
     * Two-level lookup. For example, class Foo with name "columns" yields the section "columns"
     * nested in Foo's section, and each level is created if absent.
     */
    public static IDialogSettings getSettings(Class<?> clazz, String name)
    {
        IDialogSettings section = getSettings(clazz);
        if(section.getSection(name) == null)
        {
            return section.addNewSection(name);
        }
        return section.getSection(name);
    }
}
