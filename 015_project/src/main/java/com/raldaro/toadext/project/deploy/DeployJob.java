/*
 * Background job that deploys PL/SQL files selected in the workbench to a database connection. run
 * first collects matching files from the selection. For each file it saves a dirty editor,
 * resolves a connection, logs on and executes the file's CREATE statements, then refreshes each
 * created object to turn compile errors into markers. Results gather in one DeployLog, which is
 * published to the Deployment Log view and optionally summarised in a dialog. The cn field and
 * errorConnections are shared by the per-file steps, and errorConnections is cleared at the end of
 * each run.
 */
package com.raldaro.toadext.project.deploy;

import com.raldaro.toadext.core.parser.CreateStatement;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MCompileError;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.util.MarkerManager;
import com.raldaro.toadext.project.util.PlSqlFileType;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.part.FileEditorInput;

public class DeployJob extends Job {

	private final static Logger logger = Logger.getLogger(DeployJob.class);

	private final IStructuredSelection selection;
	private final IMConnection defaultCn;
	/**
	 * Connection for the file being processed, reassigned by ensureLoggedOn for every file.
	 */
	private IMConnection cn;
	private final boolean showResult;
	/**
	 * Connections whose logon failed during this run; later files on them are marked
	 * ERR_CONNECTION without another logon attempt.
	 */
	private final List<IMConnection> errorConnections = new ArrayList<IMConnection>();
	private final DeployLog deployLog;
	/**
	 * A set, so a file reached both directly and through a selected folder is deployed once; its
	 * iteration order is not defined.
	 */
	private final Set<IFile> files = new HashSet<IFile>();

	/**
	 * Constructor of DeployJob.
	 * 
	 * @param cn
	 *            IMConnection to deploy on. If null, the default connection of
	 *            the project will be used.
	 * @param selection
	 *            selection to deploy.
	 * @param showResult
	 *            if true, final dialog with deploy status will be shown.
	 *            Otherwise it's skipped and only added to deploy log
	 */
	public DeployJob(IMConnection cn, IStructuredSelection selection, boolean showResult) {
		super("Deploying SQL Objects");
		this.selection = selection;
		this.showResult = showResult;
		this.defaultCn = cn;
		this.deployLog = new DeployLog();
	}

	public DeployJob(IMConnection cn, IStructuredSelection selection) {
		this(cn, selection, true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		deployLog.logStart();
		// ResourceUtil.getResource returns null for elements that are not resources; getFiles
		// ignores a null because it fails both instanceof checks.
		for (final Object element : selection.toArray()) {
			getFiles(ResourceUtil.getResource(element));
		}
		for (final IFile file : files) {
			storeChanges(file);
			final DeployItem deployItem = new DeployItem(file);
			// SafeRunnable handles an exception from one file so the loop continues. Such a file
			// is neither added to the log nor flagged as success or error.
			SafeRunnable.run(new SafeRunnable() {

				@Override
				public void run() throws Exception {
					ensureLoggedOn(deployItem, file);
					if (deployItem.isLogged()) {
						deploy(deployItem, file);
						// Success here only means logon held and deploy returned. Files with
						// compile errors or without CREATE statements also set this flag.
						deployLog.logDeploySuccess();
					} else {
						deployLog.logDeployError();
					}
					deployLog.addItem(deployItem);
				}
			});
		}
		deployLog.logEnd();
		deployLog.publish();
		if (showResult) {
			showResult();
		}
		errorConnections.clear();
		// The job reports OK whatever happened to the files; outcomes are carried only by the log.
		return Status.OK_STATUS;
	}

	private void getFiles(IResource res) {
		if (res instanceof IFile) {
			addFile((IFile) res);
		} else if (res instanceof IContainer && res.isAccessible()) {
			try {
				for (final IResource child : ((IContainer) res).members()) {
					getFiles(child);
				}
			} catch (CoreException e) {
				logger.error("CoreException occured when determining members of the selection. ", e);
			}
		}
	}

	private void addFile(IFile file) {
		// Keeps files that PlSqlFileType.hasTeeExtension accepts, except those whose extension
		// equals the SQL type's.
		if (PlSqlFileType.hasTeeExtension(file) && !PlSqlFileType.SQL.getExtension().equals(file.getFileExtension())) {
			files.add(file);
		}
	}

	private void storeChanges(final IFile file) {
		// Editor lookup and saving run synchronously on the UI thread, so the save finishes before
		// deploy reads the file from disk.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				final FileEditorInput fei = new FileEditorInput(file);
				final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				final IEditorPart editor = window == null || window.getActivePage() == null ? null : window.getActivePage().findEditor(fei);
				// If not open, do nothing
				if (editor != null && editor.isDirty()) {
					editor.doSave(null);
				}
			}
		});
	}

	private void getCn(IFile file) throws CoreException {
		final ToadextNature nature = (ToadextNature) file.getProject().getNature(ToadextNature.ID);
		// Reset first, so a project without the Toadext nature leaves cn null and the item gets
		// ERR_NO_CONNECTION.
		cn = null;
		if (nature != null) {
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					cn = nature.getDefaultConnection(true);
				}
			});
		}
	}

	private void ensureLoggedOn(final DeployItem item, final IFile file) throws CoreException {
		// A connection given to the constructor overrides each project's default connection.
		if (defaultCn == null) {
			getCn(file);
		} else {
			cn = defaultCn;
		}
		if (cn == null) {
			item.setErrorString(DeployItem.ERR_NO_CONNECTION);
			return;
		}
		// Checked before isLoggedOn, so a connection that failed once is not tried again in this
		// run.
		if (errorConnections.contains(cn)) {
			item.setErrorString(DeployItem.ERR_CONNECTION);
			return;
		}
		if (cn.isLoggedOn()) {
			item.setLogged(true);
			return;
		}
		// Logon runs synchronously on the UI thread and this method waits for it.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					item.setLogged(ProjectHelper.logon(cn));
				} catch (SqlExecutionException e) {
					ToadextProjectPlugin.log(IStatus.ERROR, "Error during connecting to database\n" + "Project \"" + file.getProject().getName() + "\", file \""
							+ file.getName() + "\".", e);
					return;
				} finally {
					// The finally block also runs after the catch's return. A logon that threw and
					// one that returned false both mark the item and record the connection as
					// failed.
					if (!item.isLogged()) {
						item.setErrorString(DeployItem.ERR_CONNECTION);
						errorConnections.add(cn);
					}
				}
			}
		});

	}

	private void deploy(DeployItem item, IFile file) throws Exception {
		final IPlSqlParser parser = new PlSqlParser();
		// Statements come from the saved file on disk, not from an editor buffer.
		parser.parse(Str.inputStreamToString(file.getContents()));
		ISqlExecutor created = null;
		try {
			for (final SqlStatement statement : parser.getStatements()) {
				if (statement instanceof CreateStatement) {
					// CR characters are removed before execution, and the same CR-free text is
					// used to look up the object for logResult.
					final String createStatement = statement.getSource().replace("\r", "");
					ISqlExecutor sqlExecutor = cn.getSqlExecutor();
					// The connection's own executor is used when it has one; otherwise a new one
					// is created, and the finally block logs it off.
					if (sqlExecutor == null) {
						sqlExecutor = created = cn.createSqlExecutor();
					}
					sqlExecutor.execute(new SqlCommand(Str.rtrim(createStatement, "\t\n /"), ""));
					// Set as soon as any CREATE statement executes, even if it later compiles with
					// errors.
					item.setDeployed(true);
					logResult(PlSqlParser.getDBOfromSource(cn, createStatement), item, file);
				}
			}
		} finally {
			if (created != null) {
				created.logoff();
			}
		}
		// Reached only when no statement threw; fires a resource change for the deployed file.
		file.touch(null);
	}

	private void logResult(ICompilableDBO dbo, DeployItem item, IFile file) {
		// A null object means no compilable object matched the statement, and the file's compile
		// markers are left as they were.
		if (dbo != null) {
			dbo.refresh();
			// Old compile markers are cleared after the refresh, so only the object's current
			// errors are shown.
			MarkerManager.clearCompileMarkers(file);
			if (dbo.getCompileErrors().size() > 0) {
				deployLog.logCompileError();
				// The item keeps its deployed flag, so the log counts it as deployed while
				// isAnyError becomes true.
				item.setErrorString(DeployItem.ERR_COMPILE);
				for (MCompileError compileError : dbo.getCompileErrors()) {
					ToadextProjectPlugin.log(IStatus.ERROR, compileError.getMessage() + "\n File " + file.getName());
				}
				MarkerManager.showCompileMarkers(dbo.getCompileErrors(), file, 0);
				return;
			}
		}
	}

	private void showResult() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				final StringBuilder builder = new StringBuilder();
				builder.append("Deployed items: ").append(deployLog.getDeployedCount()).append("\n");
				builder.append("Not deployed items: ").append(deployLog.getNotDeployedCount()).append("\n\n");
				builder.append("See Deployment Log for details.");
				// A dialog appears only when the log recorded a deploy or compile error; a clean
				// run shows nothing beyond the log view.
				if (deployLog.isAnyError()) {
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Deployment finished", (deployLog.isAnyError() ? "Finished with errors.\n" : "Finished Successfully.")
							+ builder.toString());
				}
			}
		});
	}
}
