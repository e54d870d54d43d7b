package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/** Action to create a PathClassLoader over the files of some directories */
final class ClassPathLoaderAction implements PrivilegedExceptionAction {

	private final File[] dirs;

	ClassPathLoaderAction(File[] dirs) {
		this.dirs = dirs;
	}

	/**
	 * Any exception from the loader reaches the doPrivileged caller wrapped in a
	 * PrivilegedActionException.
	 */
	public Object run() throws Exception {
		return new PathClassLoader(dirs);
	}
}
