/*
 * Project nature that adds or removes the project builder in the build spec and finds a database
 * connection for the project. configure and deconfigure edit the builder list in the project
 * description. getDefaultConnection first looks for a registered connection whose properties match
 * the project's stored properties. If none matches and the caller asks for it, it opens a dialog
 * to pick one or builds a new connection from those properties. setProject must be called before
 * any other instance method, since each of them reads the project field, and createSqlFolder is a
 * static helper that creates the project's SQL folder.
 */
package com.raldaro.toadext.project;

import com.raldaro.toadext.models.CollectionPreloader;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.project.builder.ToadextProjectBuilder;
import com.raldaro.toadext.project.dialogs.CnNotFoundDialog;
import com.raldaro.toadext.project.pages.ToadextProjectPropertyPage;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ToadextNature implements IProjectNature {
    private static final Logger logger = Logger.getLogger(ToadextNature.class);
    public static final String ID = "com.raldaro.toadext.ToadextNature";
    private IProject project;

    /**
     * Appends the builder to the build spec only when no entry already names it, so repeated calls
     * leave a single entry. The edited description has no effect until it is set back on the
     * project.
     */
    @Override
    public void configure() throws CoreException {
        IProjectDescription description = project.getDescription();
        ICommand[] commands = description.getBuildSpec();
        boolean found = false;

        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getBuilderName().equals(ToadextProjectBuilder.ID)) {
                found = true;
                break;
            }
        }
        if (!found) {

            // add builder to project
            ICommand command = description.newCommand();
            command.setBuilderName(ToadextProjectBuilder.ID);
            // Add a new build spec
            ICommand[] newCommands = new ICommand[commands.length + 1];

            // Copy the existing entries in order, then put the new builder in the last slot; for
            // example, [A, B] becomes [A, B, builder].
            System.arraycopy(commands, 0, newCommands, 0, commands.length);
            newCommands[newCommands.length - 1] = command;
            description.setBuildSpec(newCommands);
            project.setDescription(description, null);
        }
    }

    /**
     * Removes the first build spec entry that names the builder and then stops; if no entry
     * matches, the description is left untouched. Example: [A, builder, B] with i = 1 copies A,
     * then shifts B down one slot, giving [A, B].
     */
    @Override
    public void deconfigure() throws CoreException {
        IProjectDescription description = getProject().getDescription();
        ICommand[] commands = description.getBuildSpec();

        for (int i = 0; i < commands.length; ++i) {
            if (commands[i].getBuilderName().equals(ToadextProjectBuilder.ID)) {
                ICommand[] newCommands = new ICommand[commands.length - 1];
                System.arraycopy(commands, 0, newCommands, 0, i);
                System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
                description.setBuildSpec(newCommands);
                project.setDescription(description, null);
                return;
            }
        }
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }

    /**
     * Returns a registered connection that matches the project properties. Otherwise, when isError
     * is true, it asks the user through a dialog. A chosen connection has its properties written
     * to the project property file, so later lookups match it. If the dialog is closed without a
     * choice but not cancelled, a connection is created from the project properties. Returns null
     * when isError is false, when the dialog is cancelled, or when no connection can be created.
     */
    public IMConnection getDefaultConnection(boolean isError) {
        IConnectionService connectionService = PlatformUI.getWorkbench().getService(IConnectionService.class);
        IMConnection connection = findConnection(connectionService);

        if (connection != null) {
            return connection;
        } else {
            if (isError) {
                // Display.getCurrent() returns null off the UI thread, so this path must run on
                // the UI thread.
                CnNotFoundDialog dialog = new CnNotFoundDialog(Display.getCurrent().getActiveShell(), getProperties().getProperty("displayName"), getProject().getName());
                if (dialog.open() != Window.CANCEL) {
                    if (dialog.getCn() != null) {
                        File file = ToadextProjectPropertyPage.getPropertyFile(project.getLocation());
                        ToadextProjectPropertyPage.storeProperty(dialog.getCn().getProperties(), file);
                        return dialog.getCn();
                    } else {
                        return createConnection(connectionService);
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Builds a connection from the project properties, copies all of them into it and registers it
     * with the service. Returns null when the properties have no adapterId, since no adapter can
     * then be chosen.
     */
    private IMConnection createConnection(IConnectionService connectionService) {
        Properties properties = getProperties();
        IDatabaseAdapter adapter;
        String adapterID = properties.getProperty("adapterId");
        if (adapterID != null) {
            adapter = DatabaseAdapterRegistry.getAdapterById(adapterID);
            MConnection connection = new MConnection(adapter, new CollectionPreloader(), null, Origin.DEFAULT);
            connection.setDisplayName(properties.getProperty("displayName"));
            connection.setUserName(properties.getProperty("userName"));
            connection.getProperties().putAll(properties);
            connectionService.addConnection(connection);
            return connection;
        } else {
            return null;
        }
    }

    private Properties getProperties() {
        return ToadextProjectPropertyPage.getProperties(project.getLocation());
    }

    /**
     * Scans the registered connections in order and returns the first one whose properties match;
     * the project properties are fetched anew for each comparison.
     */
    private IMConnection findConnection(IConnectionService connectionService) {
        Collection<IMConnection> connections = connectionService.getConnections();
        for (IMConnection connection : connections) {
            Properties connectionProperties = connection.getProperties();
            if (isPropertiesEqual(connectionProperties, getProperties())) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Compares two property sets, ignoring the displayName value and the case of string values.
     * Sizes must match first, and displayName is counted in them. Example: {adapterId=x,
     * userName=SCOTT, displayName=A} equals {adapterId=x, userName=scott, displayName=B}.
     */
    private boolean isPropertiesEqual(Properties mProperties, Properties projectProperties) {
        if (mProperties.size() != projectProperties.size()) {
            return false;
        }
        for (Map.Entry<Object, Object> entry : mProperties.entrySet()) {
            Object key = entry.getKey();
            if (key.equals("displayName")) {
                continue;
            }
            Object val1 = entry.getValue();
            Object val2 = projectProperties.get(key);
            if (!projectProperties.containsKey(key)) {
                return false;
            }
            if (val1 == null) {
                if (val2 != null) {
                    return false;
                }
            } else if (val1 instanceof String && val2 instanceof String) {
                if (!((String) val1).equalsIgnoreCase((String) val2)) {
                    return false;
                }
            } else if (!val1.equals(val2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the SQL folder and refreshes the project. Returns true only when the folder was
     * absent and got created, and false when it already exists or creation fails, with the error
     * logged.
     */
    public static boolean createSqlFolder(IProject project) {
        IFolder folder = project.getFolder(ProjectHelper.SQL_FOLDER);
        if (!folder.exists()) {
            try {
                folder.create(true, false, null);
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e) {
                logger.error("An error ocurred during creation the sql folder", e);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
