/*
 * Static helpers that decide which workspace resources count as project SQL sources, map a file to
 * a database model found through a connection, read the settings that switch checks on, and log on
 * to a connection. A file is valid only when its project exists, is open and has the plugin
 * nature, its first path segment is the sql folder, and it has the tee extension. The folder and
 * project listings reuse these same checks, so callers get back only valid files. Check settings
 * come from the project's persistent properties when its specific flag is set, and from the global
 * preference otherwise.
 */
package com.raldaro.toadext.project.util;

import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.dialogs.PasswordDialog;
import com.raldaro.toadext.project.pages.ToadextProjectPropertyPage;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.adapter.ISolution;
import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.util.OraUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.window.Window;

public class ProjectHelper {

  /**
   * First segment of a project-relative path that marks SQL sources; for a file at sql/a/b.x,
   * segment(0) equals this value.
   */
  public static final String SQL_FOLDER = "sql";

  /**
   * Logs on to the connection, asking for the password if none is stored.
   */
  public static boolean logon(IMConnection connection) throws SqlExecutionException {
    if (connection == null) {
      return false;
    }

    // The cast assumes the given connection is an MConnection; any other implementation throws
    // ClassCastException here.
    MConnection connWrap = (MConnection) connection;

    try {

      // A stored, non-empty password lets logon run silently; if that logon throws, the dialog
      // step is skipped and the catch block runs.
      if (!connWrap.isLoggedOn() && connWrap.getPassword() != null && connWrap.getPassword().length() > 0) {
        connWrap.logon();
      }
      // The dialog opens only while still logged off, which covers both a missing password and a
      // silent logon that did not log on; any result other than cancel tries logon again.
      if (!connWrap.isLoggedOn() && new PasswordDialog(ToadextUiPlugin.getShell(), connWrap).open() != Window.CANCEL) {
        connWrap.logon();
      }

    } catch (SqlExecutionException e) {
      @SuppressWarnings("deprecation")
      ISolution solution = connWrap.getDatabaseAdapter().getExceptionHandler().getSolution(e);
      // When the adapter's exception handler offers a solution, it is applied, the error is logged
      // and false is returned; otherwise the exception reaches the caller.
      if (solution != null) {
        solution.solve();
        ToadextProjectPlugin.log(IStatus.ERROR, "Error during connecting to database", e);
        return false;
      } else {
        throw e;
      }
    }
    // The result reflects the connection state after the attempts, so cancelling the dialog gives
    // false.
    return connWrap.isLoggedOn();
  }

  public static boolean isSyntaxCheckEnabled(IResource r) throws CoreException {
    if (!isResourceReady(r)) {
      return false;
    }

    // When the project's specific flag is set, its own stored property decides; otherwise the
    // global preference does.
    return hasSpecificSettings(r.getProject()) ? hasProjectSyntaxCheck(r.getProject()) : isGlobalQP5Set();
  }

  public static boolean isCompareCheckEnabled(IResource r) throws CoreException {
    if (!isResourceReady(r)) {
      return false;
    }
    return hasSpecificSettings(r.getProject()) ? hasProjectCompareCheck(r.getProject()) : isGlobalQP5Set();
  }

  public static boolean isGlobalQP5Set() {
    return ToadextPreferences.instance.isSyntaxCheck();
  }

  private static boolean isResourceReady(IResource r) {
    if (r == null || !r.exists() || !r.isAccessible()) {
      return false;
    }
    return true;
  }

  private static boolean hasSpecificSettings(IProject project) throws CoreException {
    // Boolean.valueOf(String) is true only for "true" in any case, so a missing property (null)
    // reads as false.
    return Boolean.valueOf(project.getPersistentProperty(ToadextProjectPropertyPage.PROJECT_SPECIFIC));
  }

  private static boolean hasProjectSyntaxCheck(IProject project) throws CoreException {
    return Boolean.valueOf(project.getPersistentProperty(ToadextProjectPropertyPage.SYNTAX_CHECK));
  }

  private static boolean hasProjectCompareCheck(IProject project) throws CoreException {
    return Boolean.valueOf(project.getPersistentProperty(ToadextProjectPropertyPage.COMPARE_CHECK));
  }

  /**
   * Get model from connection.
   */
  public static INamedModel findModel(IFile file, IMConnection connection) {
    if (file == null || connection == null) {
      return null;
    }

    String tail = file.getFileExtension();
    String name = file.getName();
    // Strips the extension and its dot: for the name "emp.abc" with extension "abc", lastIndexOf
    // gives 4, and substring(0, 3) gives "emp".
    if (tail != null && name.indexOf(tail) != -1) {
      name = name.substring(0, name.lastIndexOf(tail) - 1);
    }

    INamedModel model = connection.findModel(new OraUtil.OraName(name), true);
    // A package file typed as package body resolves to the package's body model instead of the
    // package itself.
    if (model instanceof IMPackage && PlSqlFileType.PACKAGE_BODY.isEqual(tail)) {
      return ((IMPackage) model).getBody();
    }
    return model;
  }

  public static String getSource(INamedModel model) {
    // Compilable objects return their source directly, other stored objects get it from a
    // generated script, and anything else, including null, yields an empty string.
    if (model instanceof ICompilableDBO) {
      return ((ICompilableDBO) model).getSource();
    } else if (model instanceof AbstractStoredDBO) {
      return ((AbstractStoredDBO) model).makeScript().getSource();
    }
    return "";
  }

  /**
   * Filter invalid resources (file extension PlSql-Tee and under sql folder).
   */
  public static boolean isValidResource(IResource resource) {
    if (resource instanceof IFile) {
      return isValidFile((IFile) resource);
    }
    if (resource instanceof IProject) {
      return isValidProject((IProject) resource);
    }
    if (resource instanceof IFolder) {
      return isValidFolder((IFolder) resource);
    }
    // Any other resource type, and null, is invalid.
    return false;
  }

  /**
   * Check file is valid. File is under folder sql and file extension is PlSql_Tee.
   */
  public static boolean isValidFile(IFile file) {
    if (file == null || !file.exists() || !file.isAccessible()) {
      return false;
    }
    if (!isValidProject(file.getProject())) {
      return false;
    }
    IPath rPath = file.getProjectRelativePath();
    // Only the top segment is compared, so files in nested folders below sql also pass.
    if (SQL_FOLDER.equals(rPath.segment(0)) && PlSqlFileType.hasTeeExtension(file)) {
      return true;
    }
    return false;
  }

  public static boolean isValidProject(IProject project) {
    try {
      // hasNature may throw CoreException; that case is logged as a warning and treated as
      // invalid.
      if (project == null || !project.exists() || !project.isOpen()
          || !project.hasNature(ToadextNature.ID)) {
        return false;
      }
    } catch (CoreException ex) {
      ToadextProjectPlugin.log(IStatus.WARNING, "Error during reading project", ex);
      return false;
    }
    return true;
  }

  public static boolean isValidFolder(IFolder folder) {
    if (folder == null || !folder.exists()) {
      return false;
    }
    IPath rPath = folder.getProjectRelativePath();
    // Any folder whose top segment is sql counts, including the sql folder itself and its
    // subfolders.
    if (SQL_FOLDER.equals(rPath.segment(0)) && isValidProject(folder.getProject())) {
      return true;
    }
    return false;
  }

  public static List<IFile> getValidFiles(IResource resource) {
    List<IFile> ret = new ArrayList<IFile>();
    // A valid file is returned alone; an invalid one matches no later branch and yields an empty
    // list.
    if (resource instanceof IFile && isValidFile((IFile) resource)) {
      ret.add((IFile) resource);
      return ret;
    }
    if (resource instanceof IFolder && isValidFolder((IFolder) resource)) {
      return getValidFolderFiles((IFolder) resource);
    }
    if (resource instanceof IProject && isValidProject((IProject) resource)) {
      return getValidProjectFiles((IProject) resource);
    }
    return ret;
  }

  public static List<IFile> getValidFolderFiles(IFolder folder) {
    List<IFile> ret = new ArrayList<IFile>();
    if (!isValidFolder(folder)) {
      return ret;
    }
    try {
      // members() lists only direct children, so files in subfolders are not collected.
      IResource[] resources = folder.members();
      for (IResource resource : resources) {
        if (resource instanceof IFile && isValidFile((IFile) resource)) {
          ret.add((IFile) resource);
        }
      }
    } catch (CoreException ex) {
      // A read failure is logged and the list returned stays empty.
      ToadextProjectPlugin.log(IStatus.WARNING, "Error during reading folder: " + folder.getName(), ex);
    }
    return ret;
  }

  public static List<IFile> getValidProjectFiles(IProject project) {
    List<IFile> ret = new ArrayList<IFile>();
    if (!isValidProject(project)) {
      return ret;
    }
    // Only the top-level sql folder is searched; getFolder returns a handle even when the folder
    // is missing, and isValidFolder then rejects it through exists().
    IFolder sqlFolder = project.getFolder(SQL_FOLDER);
    if (isValidFolder(sqlFolder)) {
      return getValidFolderFiles(sqlFolder);
    }
    return ret;
  }

}
