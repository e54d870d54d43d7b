/*
 * Lets a javax X509KeyManager be used where the older interface is expected. Alias lists, chains
 * and keys pass straight through, while the choose methods adapt their arguments to the javax
 * signatures.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Presents a javax X509KeyManager as one of the older API. */
public final class X509KeyManagerComIBMWrapper implements X509KeyManager {
    private javax.net.ssl.X509KeyManager keyManager; // the wrapped key manager

    /** Key manager wrapper constructor.
     *
     * @param keyManager the key manager to wrap
     */
    X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The single key type is wrapped in a one-element array. The socket is passed as null
        // because the older API has none.
        return keyManager.chooseClientAlias(new String[] { keyType }, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        // The socket is passed as null because the older API has none.
        return keyManager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    /**
     * Returns the javax key manager this wrapper was built around.
     */
    public Object unWrap() {
        return this.keyManager;
    }
}
