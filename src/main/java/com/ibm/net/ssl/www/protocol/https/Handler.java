package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for https: URLs.
 * <p>
 * The JDK picks it up when <code>java.protocol.handler.pkgs</code> names
 * <code>com.ibm.net.ssl.www.protocol</code>.
 */
public class Handler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new SecureHttpsURLConnection(url);
    }

    protected int getDefaultPort() {
        // The port URL uses for an https URL that names none.
        return 443;
    }
}
