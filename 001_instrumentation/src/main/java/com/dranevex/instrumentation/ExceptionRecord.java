package com.dranevex.instrumentation;

import java.util.Vector;

/**
 * ExceptionRecord holds one exception of a cause chain with its stack frames.
 */
public final class ExceptionRecord extends SectionContent {

	private static final String tagName = "exception";
	private static final String classAttr = "class";
	private static final String messageAttr = "message";

	private final String className;
	private final String message;
	private final Vector frames = new Vector();

	public ExceptionRecord(String exceptionClass, String exceptionMessage) {
		this.className = exceptionClass;
		this.message = exceptionMessage;
	}

	public void addFrame(EntrySection frame) {
		frame.setLevel(frames.size());
		frames.addElement(frame);
	}

	@Override
	protected boolean hasContent() {
		return true;
	}

	@Override
	protected void render(StringBuffer buf) {
		writeElement(buf, tagName);
	}

	@Override
	protected void writeAttributes(StringBuffer buf) {
		appendStringAttr(buf, classAttr, className);
		addStringAttr(buf, messageAttr, truncate(message, 4000));
	}

	@Override
	protected boolean hasChildren() {
		return frames.size() > 0;
	}

	@Override
	protected void writeChildren(StringBuffer buf) {
		for (int index = 0; index < frames.size(); index++) {
			((EntrySection) frames.elementAt(index)).render(buf);
		}
	}
}
