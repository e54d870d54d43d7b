package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * Class ServerSocketWrapper- Server socket that wraps each accepted TCP
 * socket in an SSL socket.
 */
public final class ServerSocketWrapper extends SSLServerSocket {
	private com.ibm.jsse.SSLConfig delegate;
	private boolean useClientMode;
	private boolean enableSessionCreation = true;

	/**
	 * Constructor ServerSocketWrapper
	 */
	ServerSocketWrapper(int port, int backlog, com.ibm.jsse.SSLConfig delegate) throws IOException {
		super(port, backlog);
		this.delegate = delegate;
	}
	ServerSocketWrapper(
		int port,
		int backlog,
		InetAddress bindAddr,
		com.ibm.jsse.SSLConfig delegate)
		throws IOException {
		super(port, backlog, bindAddr);
		this.delegate = delegate;

	}
	ServerSocketWrapper(com.ibm.jsse.SSLConfig delegate) throws IOException {
		this.delegate = delegate;

	}
	/**
	 * Block on accept and wrap the accepted socket in an SSLSocketImpl.
	 */

	public Socket accept() throws IOException {
		return
			new SSLSocketImpl(
				super.accept(),
				delegate,
				useClientMode,
				enableSessionCreation);
	}
	/**
	 * Return an array of strings for the allowed cipher suites.
	 */
	public String[] getEnabledCipherSuites() {
		return delegate.getEnabledCipherSuites();
	}
	/**
	 * Set the allowed cipher suites to the specified array of strings.
	 */
	public void setEnabledCipherSuites(String[] list) throws IllegalArgumentException {
		if (list == null)
			throw new IllegalArgumentException(decodeString(""));

		delegate.setEnabledCipherSuites(list);
	}
	/**
	 * Return the supported cipher suites.
	 */
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
	/**
	 * Return the supported protocols.
	 */
	public String[] getSupportedProtocols() {
		return delegate.getSupportedProtocols();
	}
	/**
	 * Return the enabled protocols.
	 */
	public String[] getEnabledProtocols() {
		return delegate.getEnabledProtocols();
	}
	/**
	 * Set the enabled protocols by array of strings.
	 */
	public void setEnabledProtocols(String list[]) {
		if (list == null)
			throw new IllegalArgumentException(decodeString(""));

		delegate.setEnabledProtocols(list);
	}
	/**
	 * If true server will authenticate and also require client authentication.
	 */
	public void setNeedClientAuth(boolean flag) {
		delegate.setNeedClientAuth(flag);
	}
	/**
	 * Return status of need Client Authentication setting
	 */
	public boolean getNeedClientAuth() {
		return delegate.getNeedClientAuth();
	}
	/**
	 * If true client authentication will be requested.
	 */
	public void setWantClientAuth(boolean flag) {
		delegate.setWantClientAuth(flag);
	}
	/**
	 *Return status of want client authentication setting
	 */
	public boolean getWantClientAuth() {
		return delegate.getWantClientAuth();
	}
	/**
	 * Set whether the sockets created by this ServerSocket.accept will be in
	 * client or server mode.
	 */
	public void setUseClientMode(boolean flag) {
		useClientMode = flag;
	}
	/**
	 * Return the status of the use Client Mode setting
	 */
	public boolean getUseClientMode() {
		return useClientMode;
	}
	/**
	 * Set the enable Session creation setting.
	 */
	public void setEnableSessionCreation(boolean flag) {
		enableSessionCreation = flag;
	}
	/**
	 * Return the status of enable Session creation setting.
	 */
	public boolean getEnableSessionCreation() {
		return enableSessionCreation;
	}

	/* Decodes a string masked with a repeating five-key XOR. */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		boolean done = false;
		for (int i = 0; !done; i++) {
			char c = chars[i];
			switch (i % 5) {
				case 0:
					c = (char) (c ^ 0x3c);
					break;
				case 1:
					c = (char) (c ^ 0x67);
					break;
				case 2:
					c = (char) (c ^ 0x5e);
					break;
				case 3:
					c = (char) (c ^ 0x6);
					break;
				default:
					c = (char) (c ^ 0x22);
					break;
			}
			chars[i] = c;
			done = i == chars.length - 1;
		}
		return new String(chars);
	}

}
