package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.AccessController;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassLoaderActionsTest {
    /** Copied into a jar the loaders read. */
    public static class Payload {}

    @TempDir
    Path tmp;

    private File jarDir() throws Exception {
        File dir = new File(tmp.toFile(), "lib");
        dir.mkdir();
        // The entry path is the binary class name with slashes, so the nested class keeps its '$'
        // and a loader finds it by class name.
        String entry = Payload.class.getName().replace('.', '/') + ".class";
        // The bytes are copied from the test's own class file; the jar holds that single entry.
        try (InputStream in = Payload.class.getResourceAsStream("/" + entry);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "payload.jar")))) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return dir;
    }

    /* create() and createLoader() read hidden property names; this is what they do next. */
    @Test
    void classLoadedFromJarThroughBothLoaders() throws Exception {
        // a directory that does not exist is a harmless mistake in the path: it is skipped
        File missing = new File(tmp.toFile(), "missing");
        File lib = jarDir();
        PathClassLoader path = (PathClassLoader) AccessController.doPrivileged(
            new ClassPathLoaderAction(new File[] { missing, lib }));
        // assertSame on the defining loader shows the class was defined from the jar, not handed
        // over by a parent.
        assertSame(path, path.loadClass(Payload.class.getName()).getClassLoader());

        // Joined with the platform separator and split again, this gives the same two directories
        // as the array above.
        File[] dirs = JsseUtil.splitPath(missing + File.pathSeparator + lib);
        RestrictedClassLoader ext = (RestrictedClassLoader) AccessController.doPrivileged(
            new ExtensionLoaderAction(null, dirs, null));
        // The missing directory comes first here too, so the jar is still found past it.
        assertSame(ext, ext.loadClass(Payload.class.getName()).getClassLoader());

        // with nothing of its own, the restricted loader defers to the parent it was given
        RestrictedClassLoader child = (RestrictedClassLoader) AccessController.doPrivileged(
            new ExtensionLoaderAction(null, new File[] { missing }, path));
        assertSame(path, child.loadClass(Payload.class.getName()).getClassLoader());
    }
}
