package com.dranevex.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * TextSourceImpl keeps stored reports in memory until a consumer accepts them.
 */
final class TextSourceImpl implements StreamStore {

	private final String name;
	private final Vector entries = new Vector();

	TextSourceImpl(String storeName) {
		this.name = storeName;
	}

	public Object getContent() {
		return name;
	}

	public boolean isReadable() {
		return !entries.isEmpty();
	}

	public int consume(StreamConsumer consumer) {
		byte[] next;
		synchronized (entries) {
			if (entries.isEmpty()) {
				return 0;
			}
			next = (byte[]) entries.firstElement();
		}
		try {
			if (!consumer.accept(new ByteArrayInputStream(next))) {
				return -1;
			}
		} catch (IOException e) {
			return -2;
		}
		synchronized (entries) {
			entries.removeElement(next);
			return entries.isEmpty() ? 0 : 1;
		}
	}

	public boolean store(String entryName, long contentLength, InputStream source) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 && contentLength < Integer.MAX_VALUE
				? (int) contentLength : 512);
		byte[] buffer = new byte[4096];
		try {
			int read;
			while ((read = source.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			return false;
		}
		entries.addElement(out.toByteArray());
		return true;
	}
}
