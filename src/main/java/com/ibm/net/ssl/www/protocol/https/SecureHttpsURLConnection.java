package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.SecureHttpURLConnection;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * An https URL connection: the authentication, redirect and tunnel handling of
 * {@link SecureHttpURLConnection} over an {@link HttpsClient}.
 * <p>
 * The socket factory and host name verifier are those of
 * {@link javax.net.ssl.HttpsURLConnection}.
 */
public class SecureHttpsURLConnection extends SecureHttpURLConnection {

    public SecureHttpsURLConnection(URL url) throws IOException {
        // The URL's port is -1 when the URL names none.
        super(url, url.getHost(), url.getPort());
    }

    protected void connectUrl(URL url, boolean useCache) throws IOException {
        // No proxy host or port is passed (null, -1), unlike connectHost.
        delegate = HttpsClient.getConnection(HttpsURLConnection.getDefaultSSLSocketFactory(), url,
                HttpsURLConnection.getDefaultHostnameVerifier(), null, -1, useCache);
        startTls();
    }

    protected void connectThroughProxy(URL url, String host, int port, boolean useCache) throws IOException {
        // Opening is kept in connectHost so that tunnelWithAuth can reach the proxy again without
        // a handshake.
        connectHost(url, host, port, useCache);
        startTls();
    }

    /*
     * Opens the client only; tunnelWithAuth calls this to reach the proxy
     * again, and the callers above put TLS on it.
     */
    protected void connectHost(URL url, String host, int port, boolean useCache) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // Checks the host and port actually dialed.
            sm.checkConnect(host, port);
        }

        delegate = HttpsClient.getConnection(HttpsURLConnection.getDefaultSSLSocketFactory(), url,
                HttpsURLConnection.getDefaultHostnameVerifier(), host, port, useCache);
    }

    protected void establishConnection() throws IOException {
        if (connected)
            return;

        connectUrl(url, true);
        // Assumes the delegate's output stream is a PrintStream.
        requestStream = (PrintStream) delegate.getOutputStream();
        // Set only after the stream is obtained, so a failure leaves the connection unconnected
        // and a later call tries again.
        connected = true;
    }

    /*
     * Sets up the tunnel when a new client goes through a proxy, then does
     * the TLS handshake on the delegate's socket (a kept-alive client has both).
     */
    private void startTls() throws IOException {
        // Only a fresh persistent client needs the tunnel; a reused one already has it.
        if (delegate.isPersistent() && !delegate.isReused()) {
            // connected makes tunnelWithAuth send on this delegate
            connected = true;
            try {
                tunnelWithAuth();
            } finally {
                // Restored even when the tunnel fails, so the connection is not left marked
                // connected.
                connected = false;
            }
        }
        delegate.resetConnection();
    }
}
