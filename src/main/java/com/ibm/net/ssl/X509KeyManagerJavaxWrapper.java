package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Presents a key manager of the older API as a javax X509KeyManager. */
public final class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager {
    /**
     * All calls forward here; the socket arguments of javax are dropped.
     */
    private X509KeyManager keyManager; // the wrapped key manager

    /** Key manager wrapper constructor.
     *
     * @param keyManager the key manager to wrap
     */
    X509KeyManagerJavaxWrapper(X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    /** Returns the alias chosen for the first key type that has one. */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Null key types yield null. Types are tried in order, so earlier ones win.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = keyManager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // The socket is dropped, since the older API takes none.
        return keyManager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    /**
     * Returns the older-API manager, to reach what this view does not offer.
     */
    public Object unWrap() {
        return this.keyManager;
    }
}
