package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/** Action to check whether a file exists; returns a Boolean */
final class FileExistsAction implements PrivilegedAction {

	private final File file;

	FileExistsAction(File file) {
		this.file = file;
	}

	public Object run() {
		// Boxed, since run must return an Object.
		return Boolean.valueOf(file.exists());
	}
}
