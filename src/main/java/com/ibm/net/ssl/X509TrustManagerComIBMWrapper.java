package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Presents a javax X509TrustManager as one of the older API. */
public final class X509TrustManagerComIBMWrapper implements X509TrustManager, UnwrappableTrustManager {
    /** The older API has no authentication type; this is the JDK's word for one not known. */
    private static final String AUTH_TYPE = "UNKNOWN";

    private javax.net.ssl.X509TrustManager trustManager; // the wrapped trust manager

    /** Trust manager wrapper constructor.
     *
     * @param trustManager the trust manager to wrap
     */
    X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            // Any CertificateException means untrusted, and its reason is lost. Unchecked
            // exceptions, as for a null or empty chain, still propagate.
            trustManager.checkClientTrusted(chain, AUTH_TYPE);
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            // Any CertificateException means untrusted, and its reason is lost. Unchecked
            // exceptions still propagate.
            trustManager.checkServerTrusted(chain, AUTH_TYPE);
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    /**
     * Returns the javax manager, to reach the checks that give reasons.
     */
    public Object unWrap() {
        return this.trustManager;
    }
}
