/*
 * Static helpers for the builder: collecting changed files from a resource delta, reading a file's
 * text, and classifying that text against the source a database model reports. compareWithDb turns
 * a model and file content into a CompareStatus. It hands the equality check either to a Shell or
 * to a comparison that ignores whitespace layout and case.
 */
package com.raldaro.toadext.project.builder.internal;

import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.project.CompareStatus;
import com.raldaro.toadext.project.util.ProjectHelper;
import com.raldaro.toadext.qp5.Shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

final public class InternalBuilderHelper {

	/**
	 * Walks the delta depth first. A resource that is an IFile accepted by
	 * ProjectHelper.isValidFile is added and its children are not visited; anything else recurses
	 * into getAffectedChildren. The Set keeps a file reached twice only once.
	 */
	public static void findAndAddFiles(IResourceDelta delta, Set<IFile> files) {
		IResourceDelta[] children;
		final IResource resource = delta.getResource();
		if (!(resource instanceof IFile && ProjectHelper.isValidFile((IFile) resource))) {
			children = delta.getAffectedChildren();
			for (final IResourceDelta element : children) {
				findAndAddFiles(element, files);
			}
			return;
		}
		files.add((IFile) resource);
		return;
	}

	/**
	 * A null model yields MISSING and an empty string from ProjectHelper.getSource yields UNKNOWN,
	 * so only a non-empty database source reaches compareContents.
	 */
	public static CompareStatus compareWithDb(INamedModel current, String content, Shell shell) {
		if (current == null)
			return CompareStatus.MISSING;
		final String messageFromDb = ProjectHelper.getSource(current);
		if ("".equals(messageFromDb))
			return CompareStatus.UNKNOWN;
		else
			return compareContents(shell, content, messageFromDb);
	}

	/**
	 * Compares two strings using a compare plugin if possible. If not it uses
	 * it's own equals method.
	 * 
	 * @param shell
	 *            the shell used for comparing the strings, or null
	 * @param source
	 *            a first source
	 * @param dbSource
	 *            a second source
	 * @return CURRENT if the sources are equal, otherwise MODIFIED
	 */
	private static CompareStatus compareContents(Shell shell, String source, String dbSource) {
		// A null shell means stringCompare decides; with a shell present, only its equal result
		// decides and stringCompare is not called.
		return (shell == null && stringCompare(source, dbSource) || shell != null && shell.equal(source, dbSource)) ? CompareStatus.CURRENT
				: CompareStatus.MODIFIED;
	}

	private static boolean stringCompare(String source, String dbSource) {
		// Either side null counts as unequal, so compareContents reports MODIFIED.
		if (source == null || dbSource == null)
			return false;
		else
			return (removeFormatting(source).equalsIgnoreCase(removeFormatting(dbSource)));
	}

	private static String removeFormatting(String str) {
		// Tabs, CRs and LFs become spaces, then the empty tokens left by splitting on single
		// spaces are dropped. For example "a\t\n b" becomes "a   b", splits to a, "", "", b and
		// returns "a b " with one trailing space, which both sides of stringCompare share.
		final String[] sArray = str.replaceAll("[\\t\\r\\n]", " ").split(" ");
		final StringBuilder result = new StringBuilder();
		for (String element : sArray) {
			element = element.trim();
			if (!element.equals("")) {
				result.append(element).append(" ");
			}
		}
		return result.toString();
	}

	public static String readContent(IFile file) throws CoreException, IOException {
		boolean done;
		final StringBuilder content = new StringBuilder();
		String line;
		// An inaccessible file reads as an empty string instead of throwing.
		if (!file.isAccessible()) {
			return "";
		}
		// InputStreamReader without a charset decodes with the platform default encoding.
		final BufferedReader br = new BufferedReader(new InputStreamReader(file.getContents()));
		do {
			line = br.readLine();
			if (line != null) {
				// Every line, the last included, gets an LF appended, so CRLF endings are
				// normalised and non-empty content always ends with a newline.
				content.append(line).append("\n");
			}
			done = (line == null);
		} while (!done);
		br.close();
		return content.toString();
	}

}
