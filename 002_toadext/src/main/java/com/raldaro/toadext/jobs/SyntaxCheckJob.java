/*
 * Background syntax checker that re-parses editor text after a short pause. setText stores new
 * text and restarts a 400 ms delay. run passes the text to a language Shell and sends the error
 * list to every registered listener, and reconfigure switches the Shell when the language changes.
 * Work happens only while at least one listener is registered and the syntax check preference is
 * on.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.core.parser.ISyntaxCheckListener;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.qp5.Language;
import com.raldaro.toadext.qp5.Shell;
import com.raldaro.toadext.qp5.eclipse.QP5Registry;
import com.raldaro.toadext.util.ListenerList;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs the syntax check in non-UI thread.
 *
 */
public class SyntaxCheckJob extends Job {
	
	/**
	 * Delay before reparsing, user should be able to type without rechecking syntax
	 */
	private static final int SCHEDULE_DELAY = 400;
	
	private final ListenerList<ISyntaxCheckListener> listeners = new ListenerList<ISyntaxCheckListener>();
	
	private Shell shell;
	private String text;
	private Language language;

	public SyntaxCheckJob() {
		super("SQL syntax check");
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Checked again at run time, since listeners or the preference may have changed after
		// scheduling.
		if (!isActive()) {
			return Status.OK_STATUS;
		}
		List problems = new ArrayList();
		// Without a Shell or text, listeners still receive an empty list.
		if (shell != null && !Str.isEmpty(text)) {
			problems.addAll(shell.getErrorMessages(text));
		}
		// Listeners get a read-only view of the collected problems.
		List syntax = Collections.unmodifiableList(problems);
		for (ISyntaxCheckListener l : listeners) {
			l.syntaxCheckFinished(syntax);
		}
		return Status.OK_STATUS;
	}

	public void setText(String text) {
		// Empty or unchanged text schedules nothing, so repeated calls with the same text start no
		// new check.
		if (Str.isEmpty(text) || text.equals(this.text)) {
			return;
		}
		if (!isActive()) {
			return;
		}
		this.text = text;
		
		// Cancelling and scheduling again restarts the 400 ms delay on each change: with changes
		// 200 ms apart, the check runs 400 ms after the last one.
		cancel();
		schedule(SCHEDULE_DELAY);
	}
	
	public void reconfigure(String langName) {
		recreateShell(langName);
		// Clearing the text makes the next setText count as a change even if it repeats the old
		// text.
		text = "";
	}

	private void recreateShell(String langName) {
		// The same language keeps the current Shell, and while QP5 is not ready the previous
		// language and Shell stay in place, possibly null.
		if (language != null && language.isSame(langName)) {
			return;
		}
		if (!QP5Registry.isQP5Ready()) {
			return;
		}
		language = Language.findLanguage(langName);
		shell = new Shell(language);
	}
	
	public void addSyntaxCheckListener(ISyntaxCheckListener listener) {
		if (listener == null) {
			return;
		}
		listeners.add(listener);
	}
	
	public void removeSyntaxCheckListener(ISyntaxCheckListener listener) {
		if (listener == null) {
			return;
		}
		listeners.remove(listener);
	}
	
	private boolean isActive() {
		return !listeners.isEmpty() && ToadextPreferences.instance.isSyntaxCheck();
	}
}
