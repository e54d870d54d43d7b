package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Key material from a key store image that has no password: the store
 * and its keys are protected by an empty one.
 */
public class RawKeyStore extends KeyStoreProvider {
    public RawKeyStore() {
    }

    /**
     *@param image the key store file's content.
     *@throws IOException if the image cannot be read.
     *@throws KeyLoadException 1 if it holds no usable key store.
     */
    public void load(byte[] image) throws IOException {
	try {
	    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

	    // An empty array, not null, opens the store. Passing "" rather than null to load imports
	    // key entries with their keys, flagged KEY.
	    ks.load(new ByteArrayInputStream(image), new char[0]);
	    load(ks, "");
	} catch (GeneralSecurityException x) {
	    throw new KeyLoadException(1);
	}
    }
}
