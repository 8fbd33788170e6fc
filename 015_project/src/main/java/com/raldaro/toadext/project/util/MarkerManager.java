package com.raldaro.toadext.project.util;

import com.raldaro.toadext.models.MCompileError;
import com.raldaro.toadext.project.CompareStatus;
import com.raldaro.toadext.project.ToadextProjectPlugin;
import com.raldaro.toadext.qp5.Message;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

public final class MarkerManager {

	public static final String ERROR = "toadext.annotation.error";
	public static final String WARNING = "toadext.annotation.warning";
	public static final String SYNTAX_ERROR = "toadext.annotation.syntaxError";
	public static final String DB_COMPARE = "toadext.marker.dbCompare";
	public static final String COMPARE_STATUS = "compareStatus";

	private MarkerManager() {
	}

	public static void manageSyntaxMarkers(List<Message> messages, IFile file) {
		try {
			file.deleteMarkers(SYNTAX_ERROR, false, IResource.DEPTH_ZERO);
			for (Message message : messages) {
				IMarker marker = file.createMarker(SYNTAX_ERROR);
				marker.setAttribute(IMarker.MESSAGE, message.getText());
				marker.setAttribute(IMarker.SEVERITY, toMarkerSeverity(message.getSeverity()));
				marker.setAttribute(IMarker.LINE_NUMBER, (int) message.getLine());
				marker.setAttribute(IMarker.CHAR_START, (int) message.getOffset());
				marker.setAttribute(IMarker.CHAR_END, (int) Math.max(message.getEndingOffset(), message.getOffset() + 1));
			}
		} catch (CoreException e) {
			ToadextProjectPlugin.log(IStatus.WARNING, "Cannot set syntax markers of " + file.getName(), e);
		}
	}

	public static void manageCompareMarkers(IFile file, CompareStatus status) {
		try {
			file.deleteMarkers(DB_COMPARE, false, IResource.DEPTH_ZERO);
			IMarker marker = file.createMarker(DB_COMPARE);
			marker.setAttribute(COMPARE_STATUS, status.getString());
		} catch (CoreException e) {
			ToadextProjectPlugin.log(IStatus.WARNING, "Cannot set compare marker of " + file.getName(), e);
		}
	}

	public static void clearCompileMarkers(IFile file) {
		try {
			file.deleteMarkers(ERROR, false, IResource.DEPTH_ZERO);
			file.deleteMarkers(WARNING, false, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			ToadextProjectPlugin.log(IStatus.WARNING, "Cannot clear compile markers of " + file.getName(), e);
		}
	}

	public static void showCompileMarkers(Collection<MCompileError> errors, IFile file, int offset) {
		try {
			IDocument document = new Document(Str.inputStreamToString(file.getContents()));
			for (MCompileError error : errors) {
				Position position = getPosition(error, document, offset);
				IMarker marker = file.createMarker(getType(error));
				marker.setAttribute(IMarker.MESSAGE, error.getMessage());
				marker.setAttribute(IMarker.SEVERITY, error.getSeverity() == MCompileError.Severity.ERROR ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
				marker.setAttribute(IMarker.LINE_NUMBER, document.getLineOfOffset(position.getOffset()) + 1);
				marker.setAttribute(IMarker.CHAR_START, position.getOffset());
				marker.setAttribute(IMarker.CHAR_END, position.getOffset() + position.getLength());
			}
		} catch (Exception e) {
			ToadextProjectPlugin.log(IStatus.WARNING, "Cannot set compile markers of " + file.getName(), e);
		}
	}

	public static void showCompileAnnotations(Collection<MCompileError> errors, IAnnotationModel model, IDocument document, int offset) {
		if (model == null || document == null) {
			return;
		}
		for (MCompileError error : errors) {
			model.addAnnotation(new Annotation(getType(error), false, error.getMessage()), getPosition(error, document, offset));
		}
	}

	public static void clearCompileAnnotations(IAnnotationModel model) {
		if (model == null) {
			return;
		}
		List<Annotation> compileAnnotations = new ArrayList<Annotation>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			if (ERROR.equals(annotation.getType()) || WARNING.equals(annotation.getType())) {
				compileAnnotations.add(annotation);
			}
		}
		for (Annotation annotation : compileAnnotations) {
			model.removeAnnotation(annotation);
		}
	}

	private static String getType(MCompileError error) {
		return error.getSeverity() == MCompileError.Severity.ERROR ? ERROR : WARNING;
	}

	private static int toMarkerSeverity(int severity) {
		switch (severity) {
		case Message.SEVERITY_ERROR:
			return IMarker.SEVERITY_ERROR;
		case Message.SEVERITY_WARNING:
			return IMarker.SEVERITY_WARNING;
		default:
			return IMarker.SEVERITY_INFO;
		}
	}

	static Position getPosition(MCompileError error, IDocument document, int offset) {
		try {
			int line = document.getLineOfOffset(offset) + Math.max(error.getLine() - 1, 0);
			IRegion region = document.getLineInformation(line);
			int lineEnd = region.getOffset() + region.getLength();
			int start = Math.min(region.getOffset() + Math.max(error.getPosition() - 1, 0), lineEnd);
			int end = start;
			while (end < lineEnd && !Character.isWhitespace(document.getChar(end))) {
				end++;
			}
			return new Position(start, end - start);
		} catch (BadLocationException e) {
			return new Position(Math.min(Math.max(offset, 0), document.getLength()), 0);
		}
	}
}
