package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/** Trust manager of the older API: decides on a whole peer chain without an authentication type. */
public interface X509TrustManager {
    /**
     * Returns true to trust the chain; a refusal gives no reason.
     */
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
