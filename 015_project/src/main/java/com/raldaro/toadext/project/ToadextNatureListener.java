/*
 * Resource change listener that, while the add-nature preference is on, gives this nature to
 * projects that receive a file passing the extension check. After each change it flattens the
 * delta tree to its leaves. For each such file in an open project that lacks the nature, it
 * schedules the nature to be added. It also writes default connection properties to the project
 * property file if that file is absent, and schedules creating the SQL folder and moving the file
 * into it. Both scheduled steps run later on the UI thread through asyncExec, outside the change
 * notification.
 */
package com.raldaro.toadext.project;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.project.actions.AddToadextNatureAction;
import com.raldaro.toadext.project.pages.ToadextProjectPropertyPage;
import com.raldaro.toadext.project.util.PlSqlFileType;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.util.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.PlatformUI;

public class ToadextNatureListener implements IResourceChangeListener {
    private static final Logger logger = Logger.getLogger(ToadextProjectPlugin.class);

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        // Returns early when the preference is off or the event is not POST_CHANGE; other event
        // types may carry no delta.
        if (!ToadextPreferences.instance.isAddNature() || event.getType() != IResourceChangeEvent.POST_CHANGE) {
            return;
        }
        IResourceDelta[] children = event.getDelta().getAffectedChildren();
        List<IResourceDelta> allChilds = getAllChilds(children);
        for (IResourceDelta delta : allChilds) {
            IResource resource = delta.getResource();
            if (resource instanceof IFile && PlSqlFileType.hasTeeExtension((IFile) resource)) {
                final IProject project = resource.getProject();
                try {
                    // hasNature throws CoreException for a missing or closed project, which is why
                    // exists and isOpen are checked first.
                    if (project.exists() && project.isOpen() && !project.hasNature(ToadextNature.ID)) {

                        addNature(project);
                        File propertyFile = ToadextProjectPropertyPage.getPropertyFile(project.getLocation());
                        Properties defCnProperties = getDefCnProperties();
                        // Default connection properties are written only when the project has no
                        // property file yet, so an existing configuration is not overwritten here.
                        if (!propertyFile.exists() && defCnProperties != null) {
                            ToadextProjectPropertyPage.storeProperty(defCnProperties, propertyFile);
                        }
                        createSqlFolderAndMoveFile(project, (IFile) resource);
                    }
                } catch (CoreException e) {
                    logger.error("Cannot determine whether the project nature has been added to this project: " + project, e);
                }
            }
        }
    }

    /**
     * On the UI thread, creates the SQL folder only when it is missing and the project is
     * accessible. It then moves the triggering file into that folder unless the file's first
     * project-relative segment already is the SQL folder. Example: src/x in project P moves to
     * /P/<SQL folder>/x.
     */
    private void createSqlFolderAndMoveFile(final IProject project, final IFile file) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (project.findMember(ProjectHelper.SQL_FOLDER) == null && project.isAccessible()) {
                    if (project.findMember(ProjectHelper.SQL_FOLDER) == null) {
                        ToadextNature.createSqlFolder(project);
                        try {
                            // file.exists() is checked again because this runs later than the
                            // event, and the file may be gone by then.
                            if (file.exists() && !ProjectHelper.SQL_FOLDER.equals(file.getProjectRelativePath().segment(0))) {
                                String path = file.getProject().getFullPath() + File.separator + ProjectHelper.SQL_FOLDER + File.separator + file.getName();
                                IPath iPath = new Path(path);
                                file.move(iPath, true, null);
                                project.refreshLocal(IResource.DEPTH_INFINITE, null);
                            }
                        } catch (CoreException e) {
                            logger.error("Cannot move the resource " + file.getFullPath(), e);
                        }
                    }
                }
            }
        });
    }

    private void addNature(final IProject project) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    new AddToadextNatureAction().addNature(project);
                } catch (CoreException e) {
                    logger.error("Cannot add Toad Extension Nature to the project " + project, e);
                }
            }
        });
    }

    /**
     * Recursively collects leaf deltas, meaning those with no affected children; interior deltas,
     * such as a folder with changed members, are dropped. Example: project, then folder, then {f1,
     * f2} yields [f1, f2].
     */
    private List<IResourceDelta> getAllChilds(IResourceDelta[] children) {
        List<IResourceDelta> list = new ArrayList<IResourceDelta>();
        for (IResourceDelta child : children) {
            if (child.getAffectedChildren().length == 0) {
                list.add(child);
            } else {
                list.addAll(getAllChilds(child.getAffectedChildren()));
            }
        }
        return list;
    }

    /**
     * Reads a connection id from the system property, looks it up and clears the property, so the
     * id is used at most once even when no connection is found. Returns null when the property is
     * empty or the id is unknown; a malformed id makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private Properties getDefCnProperties() {
        IConnectionService connectionService = PlatformUI.getWorkbench().getService(IConnectionService.class);
        String defCn = System.getProperty("toadext.dboDefaultCn", "");
        if (!Str.isEmpty(defCn)) {
            IMConnection connection = connectionService.getConnection(UUID.fromString(defCn));
            System.setProperty("toadext.dboDefaultCn", "");
            if (connection != null) {
                return connection.getProperties();
            }
        }
        return null;
    }
}
