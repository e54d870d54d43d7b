package com.ibm.jsse;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

/** Action to open an input stream on a URL */
final class UrlOpenAction implements PrivilegedExceptionAction {

	private final URL url;

	UrlOpenAction(URL url) {
		this.url = url;
	}

	public Object run() throws Exception {
		// The caller must close the returned stream. An IOException arrives wrapped.
		return url.openStream();
	}
}
