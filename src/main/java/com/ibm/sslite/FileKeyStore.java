package com.ibm.sslite;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Key material from a key store file of any type the JDK recognises.
 */
public class FileKeyStore extends KeyStoreProvider {
    String fileName;

    public FileKeyStore(String fileName) {
	this.fileName = fileName;
    }

    /**
     *@throws IOException if the file cannot be read or the password is
     *  wrong.
     *@throws KeyLoadException 1 if it holds no usable key store.
     */
    public void load(String password) throws IOException {
	try {
	    // The JDK finds the store's type from the file's content; the same password then opens the
	    // key entries in the inherited load.
	    load(KeyStore.getInstance(new File(fileName),
		(password == null) ? null : password.toCharArray()), password);
	} catch (GeneralSecurityException x) {
	    throw new KeyLoadException(1);
	}
    }
}
