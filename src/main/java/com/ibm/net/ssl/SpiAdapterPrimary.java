package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.SSLContext;

/** Built by ProviderImplFinder.createEngine when the provider's class is not used directly:
 * holds the provider's javax SSLContext for the algorithm. The service names in createEngine
 * are hidden; its three branches are taken as SSLContext, KeyManagerFactory, TrustManagerFactory.
 */
final class SpiAdapterPrimary {
    final SSLContext context; // the wrapped engine

    SpiAdapterPrimary(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the provider lacks the algorithm, and
        // IllegalArgumentException for a null provider.
        context = SSLContext.getInstance(algorithm, provider);
    }
}
