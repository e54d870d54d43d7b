package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * PathClassLoader 
 *
 * Load jar files from the directories of a path system property.
 */
class PathClassLoader extends URLClassLoader {
    private File[] directories;

    /**
     * Creates and initializes a path class loader with the null parent.
     */
    public static PathClassLoader create() throws IOException {
	File[] dirs = getClassPathFiles();
	try {
	    return (PathClassLoader)AccessController.doPrivileged(
		new ClassPathLoaderAction(dirs));
	} catch (PrivilegedActionException e) {
	    throw (IOException)e.getException();
	}
    }
     
    /**
     * Constructs the PathClassLoader class with no parent.
     */
    public PathClassLoader(File[] directories) throws IOException {
	super(toUrls(directories), null, JsseUtil.getStreamHandlerFactory());
	this.directories = directories;
    }

    // Get the directories from the path property.
    private static File[] getClassPathFiles() {
	String classPath = System.getProperty(decodeString(""));
	File[] dirs;
	if (classPath != null) { // Turn the path into a list of files.
	    StringTokenizer tokenizer = new StringTokenizer(classPath,
		File.pathSeparator);
	    int n = tokenizer.countTokens();
	    dirs = new File[n];
	    for (int i = 0; i < n; i++) {
		dirs[i] = new File(tokenizer.nextToken());
	    }
	} else { // No path - return an empty array.
	    dirs = new File[0];
	}
	return dirs;
    }

    // Returns the files in the given directories as URLs.
    private static URL[] toUrls(File[] dirs) throws IOException {
	Vector vector = new Vector();
	for (int i = 0; i < dirs.length; i++) {
	    String[] fileList = dirs[i].list();
	    if (fileList != null) {
		for (int j = 0; j < fileList.length; j++) {
		    vector.add(JsseUtil.fileToUrl(
			new File(dirs[i], fileList[j])));
		}
	    }
	}
	URL[] urlList = new URL[vector.size()];
	vector.copyInto(urlList);
	return urlList;
    }

    /* Decodes a string masked with a repeating five-key XOR. */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        boolean done = false;
        for (int i = 0; !done; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 0x34);
                    break;
                case 1:
                    c = (char) (c ^ 0x15);
                    break;
                case 2:
                    c = (char) (c ^ 0x74);
                    break;
                case 3:
                    c = (char) (c ^ 0x59);
                    break;
                default:
                    c = (char) (c ^ 0x70);
                    break;
            }
            chars[i] = c;
            done = i == chars.length - 1;
        }
        return new String(chars);
    }		
}
