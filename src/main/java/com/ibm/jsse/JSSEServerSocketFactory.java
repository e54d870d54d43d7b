package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server socket factory of an SSL context; its server sockets share one
 * configuration.
 */
public final class JSSEServerSocketFactory extends SSLServerSocketFactory {
	/**
	 * One object shared by every server socket made here, so changes to it reach them all.
	 */
	private SSLConfig config;

	JSSEServerSocketFactory(SSLConfig config) {
		this.config = config;
	}

	public String[] getDefaultCipherSuites() {
		// The defaults are the suites the config has enabled at the time of the call.
		return config.getEnabledCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return config.getSupportedCipherSuites();
	}

	/**
	 * Returns an unbound server socket.
	 */
	public ServerSocket createServerSocket() throws IOException {
		// The caller must bind it before accepting.
		return new ServerSocketWrapper(config);
	}

	/**
	 * A backlog below 1 means the default backlog.
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		// Backlog 0 selects the default.
		return new ServerSocketWrapper(port, 0, config);
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocketWrapper(port, backlog, config);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		return new ServerSocketWrapper(port, backlog, bindAddr, config);
	}
}
