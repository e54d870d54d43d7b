package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.StringTokenizer;

/** Helpers for the class loaders */
final class JsseUtil {

	private JsseUtil() {}

	/** Returns the stream handler factory for loader URLs: null, the JDK's own handlers */
	static URLStreamHandlerFactory getStreamHandlerFactory() {
		// A null factory makes URLClassLoader use the JDK's own protocol handlers.
		return null;
	}

	/** Returns the URL of a file, by its canonical path */
	static URL fileToUrl(File file) throws IOException {
		// Canonical first, so two spellings of one file give the same URL. Throws IOException when
		// the path cannot be resolved.
		return file.getCanonicalFile().toURI().toURL();
	}

	/** Splits a path string at the path separator into files */
	static File[] splitPath(String path) {
		// Empty tokens are dropped: "a::b" gives two files, and an empty string gives none.
		StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
		File[] files = new File[tokenizer.countTokens()];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(tokenizer.nextToken());
		}
		return files;
	}
}
