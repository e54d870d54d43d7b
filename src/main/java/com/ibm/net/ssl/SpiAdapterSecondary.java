package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.KeyManagerFactory;

/** Built by ProviderImplFinder.createEngine when the provider's class is not used directly:
 * holds the provider's javax KeyManagerFactory for the algorithm. The service names in createEngine
 * are hidden; its three branches are taken as SSLContext, KeyManagerFactory, TrustManagerFactory.
 */
final class SpiAdapterSecondary {
    final KeyManagerFactory factory; // the wrapped engine

    SpiAdapterSecondary(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the provider lacks the algorithm, and
        // IllegalArgumentException for a null provider.
        factory = KeyManagerFactory.getInstance(algorithm, provider);
    }
}
