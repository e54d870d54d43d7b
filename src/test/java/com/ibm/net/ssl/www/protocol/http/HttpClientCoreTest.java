/*
 * Exercises the HTTP client connection layer against a loopback ServerSocket. It covers the
 * parameter parser for keep-alive and challenge headers, sending a header table plus buffered
 * body, and reuse of a released keep-alive connection. It also covers the idle cache keyed by
 * route and factory with expiry, and early close of a chunked body. Connections are opened through
 * PrivilegedConnectAction inside doPrivileged, and the url is set afterwards because the cache
 * looks connections up by it.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.www.protocol.https.HeaderTable;

class HttpClientCoreTest {

    private static ServerSocket server() throws IOException {
        return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    // A connection opened the way HttpClientConnection.connect opens one
    private static HttpClientConnection connectTo(ServerSocket server) throws Exception {
        HttpClientConnection connection = new HttpClientConnection();
        AccessController.doPrivileged(new PrivilegedConnectAction(connection, "127.0.0.1", server.getLocalPort()));
        // The url carries the port the server actually got, so cache lookups in the tests below
        // hit this connection's route.
        connection.url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
        return connection;
    }

    @Test
    void keepAliveAndChallengeParameterListsAreSplit() {
        KeepAliveHeaderParser keepAlive = new KeepAliveHeaderParser("timeout=15, max=100, x=abc");
        // "timeout=15" gives 15, and "MAX" finds "max", so names match regardless of case. "x=abc"
        // is not a number and "missing" is absent, so both fall back to the default 5.
        assertEquals(15, keepAlive.getIntParam("timeout", 5));
        assertEquals(100, keepAlive.getIntParam("MAX", 5));
        assertEquals(5, keepAlive.getIntParam("x", 5));
        assertEquals(5, keepAlive.getIntParam("missing", 5));
        // A null header gives an empty iterator rather than throwing.
        assertFalse(new KeepAliveHeaderParser(null).parts().hasNext());

        // Keys come out lower-cased. A quoted value keeps its comma ("a, b") and drops the
        // backslash escape (x\"y becomes x"y). Spaces around '=' are allowed. A bare token such as
        // Digest or Basic becomes a key with a null value, which is how the challenge names land
        // at positions 0 and 4.
        KeepAliveHeaderParser challenge = new KeepAliveHeaderParser("Digest realm=\"a, b\", qop = auth, n=\"x\\\"y\" Basic realm=r");
        List keys = new ArrayList();
        challenge.parts().forEachRemaining(keys::add);
        assertEquals(Arrays.asList("digest", "realm", "qop", "n", "basic", "realm"), keys);
        assertNull(challenge.valueAt(0));
        assertEquals("auth", challenge.valueAt(2));
        assertEquals("x\"y", challenge.getValue("N"));
        // slice(4, 6) takes parts 4 and 5, the Basic challenge and its realm, so each challenge
        // can be read on its own. slice(0, 4) finds the first realm "a, b" instead.
        KeepAliveHeaderParser basic = challenge.slice(4, 6);
        assertEquals("basic", basic.keyAt(0));
        assertEquals("r", basic.getValue("realm"));
        assertEquals("a, b", challenge.slice(0, 4).getValue("realm"));
        // An index past the slice's end gives null rather than throwing.
        assertNull(basic.keyAt(2));
    }

    @Test
    void requestHeadersAndBodyAreSentOnTheConnectedSocket() throws Exception {
        try (ServerSocket server = server()) {
            HttpClientConnection connection = connectTo(server);
            try (Socket peer = server.accept()) {
                HeaderTable request = new HeaderTable();
                request.setRequestLine("POST / HTTP/1.1", null);
                RequestBody body = new RequestBody();
                body.write("abc".getBytes("ISO-8859-1"));
                // Once closed the body refuses writes, checked on the next line, while size()
                // still reports the 3 bytes used for Content-Length.
                body.close();
                assertThrows(IOException.class, () -> body.write('d'));
                request.setHeader("Content-Length", String.valueOf(body.size()));

                connection.sendRequestWithBody(request, body);
                // Expected wire form: request line and each header ended by CRLF, a blank CRLF
                // line, then the body bytes as written.
                String expected = "POST / HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc";
                byte[] received = new byte[expected.length()];
                InputStream in = peer.getInputStream();
                // A single read may return fewer bytes than asked for, so the loop reads until all
                // expected bytes have arrived.
                for (int n = 0; n < received.length; )
                    n += in.read(received, n, received.length - n);
                assertEquals(expected, new String(received, "ISO-8859-1"));
            }
            connection.closeConnection();
        }
    }

    @Test
    void releasedKeepAliveConnectionIsReusedUntilItsLastRequest() throws Exception {
        try (ServerSocket server = server()) {
            HttpClientConnection connection = connectTo(server);
            // Setting keepAlive and maxRequests 3 makes release park the connection in the cache
            // instead of closing it.
            connection.keepAlive = true;
            connection.maxRequests = 3;
            connection.release();

            // getConnection hands back the parked connection, marks it reused and removes its
            // cache entry, so a second lookup finds nothing.
            assertSame(connection, HttpClientConnection.getConnection(connection.url));
            assertTrue(connection.isReused());
            assertNull(HttpClientConnection.connectionCache.get(connection.url, null));

            // Released and taken again, then released once more: by the third release the
            // connection has reached maxRequests 3, so its socket is closed instead of being
            // cached.
            connection.release();
            HttpClientConnection.getConnection(connection.url, true);
            connection.release();
            assertTrue(connection.socket.isClosed());
        }
    }

    @Test
    void idleConnectionsAreKeptByRouteAndKeyAndExpire() throws Exception {
        try (ServerSocket server = server()) {
            HttpClientConnection connection = connectTo(server);
            // Idle lifetime of 1, which the 1100 ms sleep below outlasts.
            connection.keepAliveTime = 1;
            KeepAliveCache cache = new KeepAliveCache();
            URL url = connection.url;
            Object factory = new Object();
            // Entries are keyed by host, port and factory: a null factory or another port misses,
            // while another path and query on the same route and factory hits.
            cache.put(url, factory, connection);
            assertNull(cache.get(url, null));
            assertNull(cache.get(new URL("http://127.0.0.1:1/"), factory));
            assertSame(connection, cache.get(new URL(url, "/other?q"), factory));

            // Stored again under a null factory; once the idle time has passed, get drops the
            // entry, returns null and closes the socket.
            cache.put(url, null, connection);
            Thread.sleep(1100);
            assertNull(cache.get(url, null));
            assertTrue(connection.socket.isClosed());
        }
    }

    @Test
    void chunkedBodyClosedBeforeItsEndClosesTheConnection() throws Exception {
        try (ServerSocket server = server()) {
            HttpClientConnection connection = connectTo(server);
            // The empty source ends before any chunk is read, so the body is closed before its end
            // and the connection is closed rather than returned for reuse.
            ChunkedInputStream body = new ChunkedInputStream(new ByteArrayInputStream(new byte[0]), connection, new HeaderTable());
            body.close();
            assertTrue(connection.socket.isClosed());
        }
    }
}
