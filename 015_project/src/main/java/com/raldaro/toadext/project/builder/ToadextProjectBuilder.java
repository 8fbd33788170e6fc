/*
 * Incremental builder for Toadext projects that refreshes two kinds of markers on SQL files.
 * Syntax markers come from the QP5 shell, and compare markers come from checking each file against
 * its database model over the default connection. Afterwards it asks the workbench to redraw the
 * project decorator. The nature and the shell are looked up on the first build and cached in
 * fields for later builds. A full build, or a build with no usable delta, covers all valid project
 * files; any other build covers only the files found in the delta.
 */
package com.raldaro.toadext.project.builder;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.project.CompareStatus;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.builder.internal.InternalBuilderHelper;
import com.raldaro.toadext.project.decorators.ToadextProjectDecorator;
import com.raldaro.toadext.project.util.MarkerManager;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.qp5.Language;
import com.raldaro.toadext.qp5.Shell;
import com.raldaro.toadext.qp5.eclipse.QP5Registry;
import com.raldaro.toadext.sql.ISqlExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ToadextProjectBuilder extends IncrementalProjectBuilder {

	public static final String ID = "com.raldaro.toadext.editors.project.ToadextProjectBuilder";

	/**
	 * Set by setNature only while this is null, so a failed lookup is simply retried on the next
	 * build.
	 */
	private ToadextNature nature = null;
	/**
	 * Created only when setNature finds a default connection and QP5 is ready. Once the nature is
	 * cached, setNature is not called again, so a shell that could not be created at that point
	 * stays null.
	 */
	private Shell shell = null;

	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		
		if( nature == null ) setNature();
		
		IFile[] emptyFilesArray = new IFile[0];
		IFile[] filesToBuild;
		IProject currentProject = this.getProject();
		
		if( IncrementalProjectBuilder.FULL_BUILD == kind ) {
			filesToBuild = ProjectHelper.getValidProjectFiles(currentProject).toArray( emptyFilesArray );
		} else {
			Set<IFile> filesToBuildSet = new HashSet<IFile>();
			IResourceDelta delta = getDelta( currentProject );
			// A null delta (no earlier build state) or one with no affected children is treated as
			// a change to the whole project.
			boolean bWholeProject = delta == null || delta.getAffectedChildren().length == 0;
			if( bWholeProject == false){
				InternalBuilderHelper.findAndAddFiles( delta,  filesToBuildSet );
				filesToBuild = filesToBuildSet.toArray( emptyFilesArray );
			} else {
				//seems whole project was pasted
				filesToBuild = ProjectHelper.getValidProjectFiles(currentProject).toArray( emptyFilesArray );
			}
		}
		
		// Nothing to check, so no markers are touched and the decorator is not refreshed.
		if( filesToBuild == null || filesToBuild.length == 0) return null; 
		
		ISqlExecutor executor = null;
		try {
			if (this.nature != null) {
				IMConnection connection = this.nature.getDefaultConnection(false);
				boolean isConnected = (connection != null && connection.isLoggedOn());
				// An executor is created only for a logged-on connection that has none; only that
				// executor is logged off in the finally block, so an existing one is left alone.
				if(isConnected && connection.getSqlExecutor() == null) {
					executor = connection.createSqlExecutor();
				}
				for(IFile file: filesToBuild) {
					String content = InternalBuilderHelper.readContent(file);
					// With syntax checking off or no shell, an empty error list is passed, so no
					// syntax errors are reported for the file.
					if( this.shell != null && ProjectHelper.isSyntaxCheckEnabled(this.getProject())) { 
						MarkerManager.manageSyntaxMarkers( shell.getErrorMessages(content), file );
					} else {
						MarkerManager.manageSyntaxMarkers( new ArrayList<>(), file );
					}
					if(ProjectHelper.isCompareCheckEnabled(this.getProject()) ) {
						// A file stays UNKNOWN when comparing is on but there is no logged-on
						// connection; it is NOT_COMPARED when comparing is off.
						CompareStatus status = CompareStatus.UNKNOWN;
						if(isConnected ) {
							status = compareWithDb(content, file, connection);
						}
						MarkerManager.manageCompareMarkers( file, status );
					}
					else {
						MarkerManager.manageCompareMarkers( file, CompareStatus.NOT_COMPARED );
					}
				}
				
				// Decorators are refreshed on the UI thread; asyncExec queues the refresh without
				// blocking the build.
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						PlatformUI.getWorkbench().getDecoratorManager().update(ToadextProjectDecorator.ID);
					}
				});		
			}
		}catch(Exception e) {
			// Any exception ends the loop, so the files after the failing one keep their old
			// markers for this build.
			ToadextProjectPlugin.log(IStatus.WARNING, "Error during building project", e);
		} finally {
			if (executor != null) {
				executor.logoff();
			}
		}
		// Returning null asks the platform for no deltas of other projects on the next build.
		return null;
	}

	private CompareStatus compareWithDb(String content, IFile file, IMConnection connection) {	
		// Finds the database model for the file through the connection and compares it with the
		// file content, using the cached shell, which may be null.
		return InternalBuilderHelper.compareWithDb(ProjectHelper.findModel(file, connection), content, shell);
	}


	private void setNature() {
		IProject currentProject = this.getProject();
		try {
			if( currentProject != null ) {
				nature =  (ToadextNature)this.getProject().getNature( ToadextNature.ID);
				if( nature != null ) {
					IMConnection connection = nature.getDefaultConnection(false);
					if( connection != null && QP5Registry.isQP5Ready() && shell == null) {
						// The QP5 language is chosen from the id of the connection's database
						// adapter.
						shell = new Shell(Language.findLanguage(connection.getDatabaseAdapter().getId()));
					}
				}
			}
		}
		catch( Exception e) {
			ToadextProjectPlugin.log(IStatus.WARNING, "Exception occurred during initializing nature", e);
		}
	}

}
