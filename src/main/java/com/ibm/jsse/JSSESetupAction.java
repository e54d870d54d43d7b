/*
 * Registers four services on the given JSSEProvider: SSLContext under the names TLS and SSL, and
 * key and trust manager factories under the JDK's default algorithm names. Each maps to an
 * implementation class name, and the install flag is set afterwards. As a PrivilegedAction, it can
 * run under doPrivileged.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/** Action to register the JSSE services on a JSSEProvider */
final class JSSESetupAction implements PrivilegedAction {

	private final JSSEProvider provider;

	JSSESetupAction(JSSEProvider provider) {
		this.provider = provider;
	}

	public Object run() {
		provider.put("SSLContext.TLS", SSLContextImpl.class.getName());
		provider.put("SSLContext.SSL", SSLContextImpl.class.getName());
		provider.put("KeyManagerFactory." + KeyManagerFactory.getDefaultAlgorithm(),
				KeyStoreKeyManagerFactory.class.getName());
		provider.put("TrustManagerFactory." + TrustManagerFactory.getDefaultAlgorithm(),
				TrustManagerFactoryImpl.class.getName());
		// Set only after all four entries have been put.
		JSSEProvider.setInstalled(true);
		return null;
	}
}
