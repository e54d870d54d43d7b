package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Key material from a PKCS#12 image and its password.
 */
public class PkcsKeyStore extends KeyStoreProvider {
    public PkcsKeyStore() {
    }

    /**
     *@param image the PKCS#12 file's content.
     *@throws IOException if the image cannot be read or the password is
     *  wrong.
     *@throws KeyLoadException 1 if it holds no usable key store.
     */
    public void load(byte[] image, String password) throws IOException {
	try {
	    KeyStore ks = KeyStore.getInstance("PKCS12");

	    // The same password opens the image and, through load, its key entries. A null one imports
	    // chains without keys.
	    ks.load(new ByteArrayInputStream(image),
		(password == null) ? null : password.toCharArray());
	    load(ks, password);
	} catch (GeneralSecurityException x) {
	    throw new KeyLoadException(1);
	}
    }
}
