package com.raldaro.toadext.editors.wizards;

import com.raldaro.toadext.editors.IPlSqlEditor;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.util.PlSqlFileType;
import com.raldaro.toadext.util.Str;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * This class implements the <i>New PL/SQL Resource</i> wizard.
 * 
 */
abstract class NewPlSqlResourceWizard extends BasicNewResourceWizard {

	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger(NewPlSqlResourceWizard.class);

	/** The sql scripts folder. */
	private static final String SQL_FOLDER = "sql";

	/** The main page object in the wizard. */
	private NewPlSqlResourceWizardPage mainPage;

	/** The type of file to be created. */
	private final PlSqlFileType fileType;

	/** Is created the sql folder? */
	private boolean created = false;

	/** The project to apply to the wizard. */
	private IProject project = null;

	/**
	 * Constructs the wizard. 
	 * 
	 * @param fileType The type of file to be created.
	 */
	protected NewPlSqlResourceWizard(PlSqlFileType fileType) {
		super();
		this.fileType = fileType;
		setHelpAvailable(false);
	}

	/**
	 * Adds pages to the wizard.
	 */
	@Override
	public void addPages() {
		String resourceName = fileType.getResourceName();
		// The page is built here rather than in the constructor because it needs the selection
		// that init stores.
		mainPage = new NewPlSqlResourceWizardPage(Str.initcap(resourceName, true) + " name:", fileType.getExtension(), getSelection());

		mainPage.setTitle("PL/SQL " + resourceName);
		mainPage.setDescription("Creates a new PL/SQL " + resourceName + ".");

		// Only the first selected element decides the project used for the sql folder.
		IResource resource = ResourceUtil.getResource(getSelection().getFirstElement());
		project = resource != null ? resource.getProject() : null;

		// Without a project no folder is created and the page keeps its default container.
		if (project != null) {
			// Create the sql folder if not exists
			created = ToadextNature.createSqlFolder(project);

			// For a project named demo on Unix this gives /demo/sql/ as the default container.
			Path path = new Path(File.separator + project.getName() + File.separator + SQL_FOLDER + File.separator);
			mainPage.setContainerFullPath(path);
		}

		super.addPages();
		addPage(mainPage);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.wizards.newresource.BasicNewResourceWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		super.init(workbench, currentSelection);
		setWindowTitle("New PL/SQL resource");
		setNeedsProgressMonitor(true);
	}

	/**
	 * Performs the finalization of the wizard
	 */
	@Override
	public boolean performFinish() {
		// Null means creation failed; returning false keeps the wizard open.
		final IFile file = mainPage.createNewFile();
		if (file == null) {
			return false;
		}

		// Remove the created sql folder if the file was not placed inside it
		if (!SQL_FOLDER.equals(file.getProjectRelativePath().segment(0))) {
			// Only deletes the folder if this wizard created it. A file at the project root has
			// its own name as first segment, so it also leads here.
			removeSqlFolder();
		}

		selectAndReveal(file);

		// Open the file for editing
		final IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			// An exception while opening the editor or applying the template is reported here. The
			// file already exists, so finish still returns true.
			SafeRunnable.run(new SafeRunnable() {
				@Override
				public void run() throws Exception {
					IWorkbenchPage page = window.getActivePage();
					if (page != null) {
						IEditorPart editor = IDE.openEditor(page, file, true);
						// Other editors, or types without a template, open the file empty.
						if (editor instanceof IPlSqlEditor && fileType.getTemplate() != null) {
							setInitialDocumentContent((IPlSqlEditor) editor);
						}
					}
				}

				private void setInitialDocumentContent(final IPlSqlEditor ed) {
					ITextViewer viewer = ed.getPlSqlSourceViewer();
					IDocument document = ed.getDocumentProvider().getDocument(ed.getEditorInput());
					// The context starts at offset 0, so the template fills an empty document from
					// the top.
					TemplateContext templateContext = new NewPlSqlResourceTemplateContext(document);
					TemplateProposal templateProposal = new TemplateProposal(fileType.getTemplate(), templateContext, new Region(0, 0), null);

					// Set the 'Name' parameter with the name typed in wizard.
					String[] split = mainPage.getFileName().split("\\.");
					// Only the text before the first dot is used: emp_pkg.pks gives emp_pkg, and
					// a.b.pks gives a.
					templateContext.setVariable("name", split[0]);
					// The variable must be set before apply resolves the template. The empty
					// region at 0 means nothing is replaced.
					templateProposal.apply(viewer, '\0', 0, 0);

					// Position cursor if applicable
					final Point point = templateProposal.getSelection(document);
					if (point != null) {
						viewer.setSelectedRange(point.x, point.y);
						viewer.revealRange(point.x, point.y);
					}
				}
			});
		}
		return true;
	}

	/**
	 * Performs the cancellation of the wizard.
	 */
	@Override
	public boolean performCancel() {
		// Any sql folder that existed before the wizard opened is left in place.
		removeSqlFolder();
		return super.performCancel();
	}

	/**
	 * Remove the sql folder.
	 */
	private void removeSqlFolder() {
		// If the folder has been created because doesn't exists, then do a rollback
		if (created) {
			try {
				// The project is set whenever created is true, because created is only assigned
				// inside the project check.
				IFolder folder = project.getFolder(SQL_FOLDER);
				// This is a non-forced delete; a failure is only logged, so cancel and finish
				// still go on.
				folder.delete(false, null);
			} catch (CoreException e) {
				logger.error("An error ocurred during deleting the " + SQL_FOLDER + " folder.", e);
			}
		}	
	}
}
