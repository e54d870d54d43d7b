package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.Vector;

/** Action to create a RestrictedClassLoader over the files of the extension directories */
final class ExtensionLoaderAction implements PrivilegedAction {

	private final File[] dirs;
	private final ClassLoader parent;

	/** The extension path string is already split into dirs; only dirs is used. */
	ExtensionLoaderAction(String extDirs, File[] dirs, ClassLoader parent) {
		this.dirs = dirs;
		this.parent = parent;
	}

	public Object run() {
		Vector vector = new Vector();
		try {
			for (int i = 0; i < dirs.length; i++) {
				// list returns null for a missing or unreadable directory; such a directory is
				// skipped.
				String[] fileList = dirs[i].list();
				if (fileList != null) {
					for (int j = 0; j < fileList.length; j++) {
						// Every entry becomes a URL, subdirectories included, in listing order,
						// which is not sorted.
						vector.add(JsseUtil.fileToUrl(new File(dirs[i], fileList[j])));
					}
				}
			}
		} catch (IOException e) {
			// PrivilegedAction.run cannot throw checked exceptions, so the IOException is rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
		URL[] urls = new URL[vector.size()];
		vector.copyInto(urls);
		return new RestrictedClassLoader(urls, parent);
	}
}
