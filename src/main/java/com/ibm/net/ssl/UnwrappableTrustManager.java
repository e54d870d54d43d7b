package com.ibm.net.ssl;

/** A trust manager that wraps another one. */
public interface UnwrappableTrustManager {
    /** Returns the wrapped trust manager. */
    Object unWrap();
}
