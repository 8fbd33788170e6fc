/*
 * A workbench view that lists deploy results as a two-level tree: each deploy log is a root row
 * labelled with its start time, and its items are child rows showing file path, project name and
 * error text. Callers add logs through addLog, which appends to the list the viewer already uses
 * as input, refreshes the tree and expands the newest log. Double-clicking an item row finds its
 * project and file in the workspace, offers to open a closed project, and opens an editor at the
 * file's first error marker or at the file itself. Text, colour and icon for every cell come from
 * one label provider per column, chosen by column index. createPartControl must run before addLog,
 * because addLog uses the viewer it creates.
 */
package com.raldaro.toadext.project.deploy.view;

import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.project.deploy.IDeployItem;
import com.raldaro.toadext.project.deploy.IDeployLog;
import com.raldaro.toadext.project.util.MarkerManager;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.Str;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * Implements Deploy Log view for displaying results of deploy (success / error)
 * and double click navigation to deployed files and to errors inside the files.
 */
public class DeployLogView extends ViewPart {

	public static final String ID = "com.raldaro.toadext.views.ToadextDeployLogView";

	private TreeViewer viewer;

	/**
	 * The viewer's input is this same list object, so adding to it and refreshing shows new rows
	 * without calling setInput again.
	 */
	private final List<IDeployLog> logs = new ArrayList<IDeployLog>();

	/**
	 * Shared by all column label providers; logs are shown as time first, then day.month.year.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");

	private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true);

		createColumn(0, "Files deployed at");
		createColumn(1, "Project");
		createColumn(2, "Description");

		viewer.setContentProvider(new ITreeContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public boolean hasChildren(Object element) {
				// Only logs can have children; a log with an empty item list gets no expand arrow,
				// and items are always leaves.
				return element instanceof IDeployLog ? !((IDeployLog) element).getItems().isEmpty() : false;
			}

			@Override
			public Object getParent(Object element) {
				// No parent lookup is provided, since items do not point back to their log.
				return null;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is the logs list, so each log becomes one root row; any other input
				// gives null.
				return inputElement instanceof List<?> ? ((List<?>) inputElement).toArray() : null;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return parentElement instanceof IDeployLog ? ((IDeployLog) parentElement).getItems().toArray() : null;
			}
		});
		viewer.setInput(logs);
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (event.getSelection() instanceof ITreeSelection) {
					Object elem = ((ITreeSelection) event.getSelection()).getFirstElement();
					// Only item rows are handled; double-clicking a log row does nothing in this
					// listener.
					if (elem instanceof IDeployItem) {
						try {
							openItem((IDeployItem) elem);
						} catch (CoreException e) {
							// The failure goes to the plugin log, and the user sees the same text
							// with the exception message added on a new line.
							StringBuilder buf = new StringBuilder(
									"Exception occured during opening file: " + ((IDeployItem) elem).getFilePath());
							ToadextProjectPlugin.log(Status.ERROR, buf.toString(), e);
							MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
									buf.append("\n").append(e.getMessage()).toString());
						}
					}
				}
			}
		});

	}

	/**
	 * Open item in editor, at its first error marker if there is one.
	 */
	private void openItem(IDeployItem item) throws CoreException {
		// getProject returns a handle even for a name that is not in the workspace, so existence
		// is checked next.
		IProject project = root.getProject(item.getProjectName());
		if (project.exists()) {
			if (!project.isOpen()) {
				if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Opening file",
						"Project is closed, would you like to open the project?")) {
					// The null progress monitor opens the project without progress reporting; if
					// the user declines, nothing is opened.
					project.open(null);
				} else {
					return;
				}
			}
			IResource file = project.findMember(item.getFilePath());
			// The member must be an existing file; a folder or a missing path falls through to the
			// error dialog.
			if (file != null && file.exists() && file instanceof IFile) {
				if (project.isOpen()) {
					IWorkbenchPage workbenchPage = this.getViewSite().getWorkbenchWindow().getActivePage();
					// Searches only the file itself (DEPTH_ZERO) for markers of the plugin's error
					// type, including subtypes.
					IMarker[] markers = ((IFile) file).findMarkers(MarkerManager.ERROR, true,
							IResource.DEPTH_ZERO);
					if (markers.length != 0) {
						// Opening by marker places the editor at that marker; the first one in the
						// array returned by findMarkers is used.
						IDE.openEditor(workbenchPage, markers[0]);
					} else {
						IDE.openEditor(this.getViewSite().getWorkbenchWindow().getActivePage(), (IFile) file);
					}
				}
			} else {
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
						"Error while opening file.\nFile does not exist!");
			}
		} else {
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
					"Error while opening file.\nProject does not exist!");
		}
	}

	/**
	 * The log must be non-null and not already present (contains compares with equals); otherwise
	 * IllegalArgumentException is thrown.
	 */
	public void addLog(IDeployLog log) {
		if (log == null) {
			throw new IllegalArgumentException("Deploy log can not be null!");
		} else if (logs.contains(log)) {
			throw new IllegalArgumentException("Deploy log already added!");
		} else {
			logs.add(log);
			// Refresh first so the tree item for the new log exists; it is the last root item
			// because logs are appended at the end.
			viewer.refresh();
			Tree t = viewer.getTree();
			if (t.getItemCount() != 0) {
				t.getItem(t.getItemCount() - 1).setExpanded(true);
				// The expansion is set on the SWT item directly, and a second refresh follows it
				// so the viewer reflects the expanded row.
				viewer.refresh();
			}
		}
	}

	private void createColumn(int index, String title) {
		TreeViewerColumn viewerCol = new TreeViewerColumn(viewer, SWT.NONE);

		// The first column holds timestamps and file paths, so it is 200 pixels wide and the
		// others 100.
		viewerCol.getColumn().setWidth(index == 0 ? 200 : 100);
		viewerCol.getColumn().setMoveable(true);

		viewerCol.getColumn().setText(title);
		viewerCol.setLabelProvider(new CustomLabelProvider(index));
	}

	@Override
	public void setFocus() {
	}

	/**
	 * order is the column index: 0 shows the log start time or item file path, 1 the project name,
	 * 2 the error text; log rows are empty in columns 1 and 2.
	 */
	private static class CustomLabelProvider extends ColumnLabelProvider {
		private final int order;

		CustomLabelProvider(int order) {
			this.order = order;
		}

		@Override
		public String getText(Object element) {
			switch (order) {
			case 0:
				if (element instanceof IDeployLog) {
					return dateFormat.format(((IDeployLog) element).getStartTime().getTime());
				} else if (element instanceof IDeployItem) {
					// toPortableString uses '/' as the separator on every platform.
					return ((IDeployItem) element).getFilePath().toPortableString();
				} else {
					return "";
				}
			case 1:
				return element instanceof IDeployItem ? ((IDeployItem) element).getProjectName() : "";
			case 2:
				return element instanceof IDeployItem ? ((IDeployItem) element).getErrorString() : "";
			default:
				return "";
			}
		}

		@Override
		public Color getForeground(Object element) {
			// The whole Description column is red, including the empty cells of log rows.
			return order == 2 ? Display.getDefault().getSystemColor(SWT.COLOR_RED) : super.getForeground(element);
		}

		@Override
		public Image getImage(Object element) {
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			// Icons appear only in column 0: a log shows an error if any deploy failed, a warning
			// if only compile errors occurred, otherwise success.
			if (order == 0 && element instanceof IDeployLog) {
				if (((IDeployLog) element).isAnyDeployError()) {
					return images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				} else if (((IDeployLog) element).isAnyCompileError()) {
					return images.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
				} else {
					return IconFactory.getImage("success");
				}
			} else if (order == 0 && element instanceof IDeployItem) {
				IDeployItem item = (IDeployItem) element;
				// An item deployed with an empty error string shows success, one deployed with
				// error text shows a warning, and one not deployed shows an error.
				if (item.isDeployed()) {
					return Str.isEmpty(item.getErrorString()) ? IconFactory.getImage("success")
							: images.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
				} else {
					return images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				}
			} else {
				return super.getImage(element);
			}
		}
	}
}
