package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/** Action to get a file's canonical path, for use in a file URL */
final class FileUrlPathAction implements PrivilegedExceptionAction {

	private final File file;

	FileUrlPathAction(File file) {
		this.file = file;
	}

	public Object run() throws Exception {
		// The canonical form resolves "." and ".." and links. An IOException reaches the caller
		// wrapped.
		return file.getCanonicalPath();
	}
}
