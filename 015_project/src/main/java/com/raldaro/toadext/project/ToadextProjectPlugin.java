/*
 * Plug-in activator that keeps a static reference to the running instance and wires two listeners
 * for the plug-in's lifetime. start registers the nature listener on the workspace and the project
 * connection listener with the active connection service. stop clears the static reference and
 * removes both listeners before the superclass shuts down.
 */
package com.raldaro.toadext.project;

import com.raldaro.toadext.project.builder.internal.ProjectConnectionListener;
import com.raldaro.toadext.ui.services.ActiveConnectionService;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextProjectPlugin extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.raldaro.toadext.project";

    private final ToadextNatureListener natureListener = new ToadextNatureListener();
    private final ProjectConnectionListener projectConnectionListener = new ProjectConnectionListener();
    private final IWorkspace workspace;

    private static ToadextProjectPlugin plugin;

    /**
     * The workspace is fetched once at construction, so start and stop use the same instance to
     * add and remove the listener.
     */
    public ToadextProjectPlugin() {
        workspace = ResourcesPlugin.getWorkspace();
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        workspace.addResourceChangeListener(natureListener);
        ActiveConnectionService.getDefault().addActiveConnectionListener(projectConnectionListener);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        workspace.removeResourceChangeListener(natureListener);
        ActiveConnectionService.getDefault().removeActiveConnectionListener(projectConnectionListener);
        super.stop(context);
    }

    public static ToadextProjectPlugin getDefault() {
        return plugin;
    }

    /**
     * Both log methods go through getDefault, which is null before construction and after stop, so
     * they only work while the plug-in is active.
     */
    public static void log(int severity, String message, Throwable throwable) {
        getDefault().getLog().log(new Status(severity, PLUGIN_ID, message, throwable));
    }

    public static void log(int severity, String message) {
        getDefault().getLog().log(new Status(severity, PLUGIN_ID, message));
    }
}
