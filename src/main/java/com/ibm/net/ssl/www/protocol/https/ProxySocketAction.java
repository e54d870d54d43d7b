package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/*
 * Opens a plain socket to the proxy of an HTTPS client; TLS is put on it
 * once the tunnel through the proxy is set up.
 */
class ProxySocketAction implements PrivilegedExceptionAction {
    private final HttpsClient owner;

    ProxySocketAction(HttpsClient owner) {
        this.owner = owner;
    }

    public Object run() throws IOException {
        // A plain TCP socket; the proxy name is resolved here, under the action's privileges.
        return new Socket(HttpsClient.peekProxyHost(owner), HttpsClient.peekProxyPort(owner));
    }
}
