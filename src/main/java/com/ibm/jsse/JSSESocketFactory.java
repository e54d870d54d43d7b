/*
 * Creates client SSL sockets that all share the one SSLConfig of their context. Every create
 * method passes that config to an SSLSocketImpl constructor together with the caller's host, port
 * and local address arguments. The cipher suite queries read from the same config, so the enabled
 * suites double as the defaults.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of an SSL context; its sockets share one configuration.
 */
public final class JSSESocketFactory extends SSLSocketFactory {
	/**
	 * Shared with every socket this factory creates, so a change to the config reaches all of
	 * them.
	 */
	private SSLConfig config;

	JSSESocketFactory(SSLConfig config) {
		this.config = config;
	}

	public String[] getDefaultCipherSuites() {
		// The suites currently enabled in the config are reported as the defaults.
		return config.getEnabledCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return config.getSupportedCipherSuites();
	}

	/**
	 * Returns an unconnected socket.
	 */
	public Socket createSocket() throws IOException {
		return new SSLSocketImpl(config);
	}

	/**
	 * Layers SSL over a connected socket.
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// The autoClose argument is handed to the SSL socket unchanged with the plain socket.
		return new SSLSocketImpl(s, host, port, config, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return new SSLSocketImpl(host, port, config);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return new SSLSocketImpl(host, port, config);
	}

	public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
		// Binds to the given local address and port before connecting.
		return new SSLSocketImpl(host, port, clientAddress, clientPort, config);
	}

	public Socket createSocket(InetAddress host, int port, InetAddress clientAddress, int clientPort) throws IOException {
		return new SSLSocketImpl(host, port, clientAddress, clientPort, config);
	}
}
