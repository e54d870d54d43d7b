package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

/**
 * RestrictedClassLoader
 *
 * Loads jar files from the extension directories named by a system property.
 */
class RestrictedClassLoader extends URLClassLoader {
    /**
     * Creates and initializes an extension class loader with the given parent.
     */
    public static ClassLoader
        createLoader(ClassLoader parent) throws IOException {
	String extDirs = System.getProperty(decodeString(""));
	File[] dirs;
	if (extDirs == null) { // No extension directories - empty array.
	    dirs = new File[0];
	} else { // Turn the system ext dirs into a list of files.
	    dirs = JsseUtil.splitPath(extDirs);
	}
	return (RestrictedClassLoader)AccessController.doPrivileged(
	    new ExtensionLoaderAction(extDirs, dirs, parent));
    }

    /**
     * Constructs the RestrictedClassLoader class.
     */
    RestrictedClassLoader(URL[] urls, ClassLoader extParent) {
	super(urls, extParent, JsseUtil.getStreamHandlerFactory());
    }

    /**
     * Implement the restrictions on packages when loading classes.
     */
    public synchronized Class loadClass(String name, boolean resolve)
	    throws ClassNotFoundException {
	// Check whether package is restricted, if it is a class.
	int lastDot = name.lastIndexOf('.');
	if (lastDot != -1) {
	    SecurityManager sm = System.getSecurityManager();
	    if (sm != null) {
		String pkg = name.substring(0, lastDot);
		sm.checkPackageAccess(pkg);
	    }
	}
	return super.loadClass(name, resolve);
    }

    /* Decodes a string masked with a repeating five-key XOR. */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        boolean done = false;
        for (int i = 0; !done; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 0x2f);
                    break;
                case 1:
                    c = (char) (c ^ 0x6d);
                    break;
                case 2:
                    c = (char) (c ^ 0x11);
                    break;
                case 3:
                    c = (char) (c ^ 0x45);
                    break;
                default:
                    c = (char) (c ^ 0x2);
                    break;
            }
            chars[i] = c;
            done = i == chars.length - 1;
        }
        return new String(chars);
    }		
}
