/*
 * Lightweight label decorator that overlays a top-left icon on Toadext resources. Files and
 * folders get a compare-status icon derived from DB_COMPARE markers and their COMPARE_STATUS
 * attribute. Projects get an icon for the state of their default connection. Each branch resolves
 * an icon path inside the com.raldaro.toadext.project bundle and passes the URL to doDecorate.
 */
package com.raldaro.toadext.project.decorators;

import com.raldaro.toadext.project.CompareStatus;
import com.raldaro.toadext.project.ToadextNature;
import com.raldaro.toadext.project.util.MarkerManager;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.osgi.framework.Bundle;

public class ToadextProjectDecorator implements ILightweightLabelDecorator {

	public static String ID = "com.raldaro.toadext.decorators.compare";
	private final static String ICON_PATH = "icons/enabled/";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ILightweightLabelDecorator#decorate(java.lang
	 * .Object, org.eclipse.jface.viewers.IDecoration)
	 */
	public void decorate(Object element, IDecoration decoration) {
		// A CoreException from a marker or nature query is swallowed, leaving the element without
		// an overlay.
		try {
			if (element instanceof IFile) {
				decorateFile((IFile) element, decoration);
			}
			if (element instanceof IProject) {
				decorateProject((IProject) element, decoration);
			}
			// Folders are decorated only in projects with the Toadext nature. Files need no such
			// check because they get an overlay only when they carry a DB_COMPARE marker.
			if (element instanceof IFolder && ((IFolder) element).getProject().hasNature(ToadextNature.ID)) {
				decorateSqlFolder((IFolder) element, decoration);
			}
		} catch (CoreException e) {
		}
	}

	private String getCompareIconPath(String status) {
		// The status string becomes the file name, e.g. status s maps to icons/enabled/s.gif. A
		// status with no matching gif gets no overlay.
		return ICON_PATH + status + ".gif";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface
	 * .viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang
	 * .Object, java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells viewers that no property change affects the decoration.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse
	 * .jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
	}

	private void decorateFile(IFile file, IDecoration decoration) throws CoreException {
		// DEPTH_ZERO looks only at the file itself, and only the first marker's status is used. A
		// marker lacking the attribute reads as UNKNOWN.
		final IMarker[] markers = file.findMarkers(MarkerManager.DB_COMPARE, true, IResource.DEPTH_ZERO);
		if (markers.length != 0) {
			final String status = markers[0].getAttribute(MarkerManager.COMPARE_STATUS, CompareStatus.UNKNOWN.getString());
			final URL url = FileLocator.find(getBundle(), new Path(getCompareIconPath(status)), null);
			doDecorate(url, decoration);
		}
	}

	private void decorateProject(IProject project, IDecoration decoration) throws CoreException {
		if (project.exists() && project.isOpen() && project.hasNature(ToadextNature.ID)) {
			final ToadextNature nature = (ToadextNature) project.getNature(ToadextNature.ID);
			URL url = null;
			// No default connection gives the nodefcn icon; otherwise the connection's logon state
			// picks the connected or disconnected icon.
			if (nature.getDefaultConnection(false) == null) {
				url = FileLocator.find(getBundle(), new Path(ICON_PATH + "mini-nodefcn.png"), null);
			} else {
				if (nature.getDefaultConnection(false).isLoggedOn()) {
					url = FileLocator.find(getBundle(), new Path(ICON_PATH + "mini-connected.png"), null);
				} else {
					url = FileLocator.find(getBundle(), new Path(ICON_PATH + "mini-disconnected.png"), null);
				}
			}
			doDecorate(url, decoration);
		}

	}

	private Bundle getBundle() {
		return Platform.getBundle("com.raldaro.toadext.project");
	}

	private void decorateSqlFolder(IFolder folder, IDecoration decoration) throws CoreException {
		// DEPTH_INFINITE gathers markers from every resource beneath the folder, so one icon
		// summarises the whole subtree.
		final IMarker[] markers = folder.findMarkers(MarkerManager.DB_COMPARE, true, IResource.DEPTH_INFINITE);
		if (markers.length != 0) {
			CompareStatus status = CompareStatus.CURRENT;
			// Markers fold into one status by priority: MODIFIED over UNKNOWN over MISSING over
			// CURRENT, and CURRENT markers never change the result. For example MISSING, UNKNOWN,
			// CURRENT gives MISSING after the first marker, UNKNOWN after the second, and stays
			// UNKNOWN.
			for (final IMarker marker : markers) {
				final String checked = marker.getAttribute(MarkerManager.COMPARE_STATUS, CompareStatus.UNKNOWN.getString());
				if (CompareStatus.MODIFIED.getString().equals(checked)) {
					status = CompareStatus.MODIFIED;
				}
				if (CompareStatus.UNKNOWN.getString().equals(checked) && status != CompareStatus.MODIFIED) {
					status = CompareStatus.UNKNOWN;
				}
				if (CompareStatus.MISSING.getString().equals(checked) && status != CompareStatus.MODIFIED && status != CompareStatus.UNKNOWN) {
					status = CompareStatus.MISSING;
				}
			}
			final URL url = FileLocator.find(getBundle(), new Path(getCompareIconPath(status.getString())), null);
			doDecorate(url, decoration);
		}

	}

	/**
	 * FileLocator.find returns null when the path is not in the bundle; then no overlay is added.
	 */
	private void doDecorate(URL url, IDecoration decoration) {
		if (url == null) {
			return;
		}
		final ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
		decoration.addOverlay(descriptor, IDecoration.TOP_LEFT);
	}
}
