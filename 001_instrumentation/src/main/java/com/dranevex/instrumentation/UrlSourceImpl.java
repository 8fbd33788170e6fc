package com.dranevex.instrumentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * UrlSourceImpl loads a configuration record from a URL.
 */
final class UrlSourceImpl implements ConfigSource {

	private final URL url;

	UrlSourceImpl(URL source) {
		this.url = source;
	}

	public ValueRecord load(String flag) throws IOException {
		URL target = flag == null || flag.length() == 0 ? url : new URL(url, flag);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = target.openStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return new ValueRecord(0, null, out.toString("UTF-8"));
	}

	public String getName() {
		return url.toString();
	}
}
