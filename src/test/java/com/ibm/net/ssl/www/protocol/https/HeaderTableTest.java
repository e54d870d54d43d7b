/*
 * Tests HeaderTable, the ordered header list used for both requests and responses, and
 * NonProxyHostList. Parsing reads the status line and headers up to the blank line and leaves the
 * body in the stream. Name lookups ignore case and give the last value of a repeated header.
 * Printing writes the request line first, then the headers, then a blank line. Host patterns match
 * whole names with one asterisk at the start or end.
 */
package com.ibm.net.ssl.www.protocol.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HeaderTableTest {

    private static InputStream bytes(String s) {
        // ISO-8859-1 maps each character to one byte, so header text and body bytes round-trip
        // unchanged.
        return new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    void responseHeadersAreParsedUpToTheBlankLine() throws Exception {
        // The input mixes CRLF and bare LF endings, folds X-Long onto a line starting with a
        // space, and repeats Set-Cookie in two letter cases.
        InputStream in = bytes("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nSet-Cookie: a=1\r\n"
                + "X-Long: one\r\n two\r\nset-cookie: b=2\nLocation: http://h:81/\r\n\r\nBODY");
        HeaderTable table = new HeaderTable();
        table.parse(in);

        // The status line sits at index 0 with a null key.
        assertEquals("HTTP/1.1 200 OK", table.getValue(0));
        assertNull(table.getKey(0));
        assertEquals("Content-Type", table.getKey(1));
        assertEquals("text/plain", table.findValue("content-type"));
        // Of the two cookies, findValue gives the later one, b=2.
        assertEquals("b=2", table.findValue("SET-COOKIE"));
        // The folded continuation line is joined to the previous value with a single space.
        assertEquals("one two", table.findValue("X-Long"));
        assertEquals("http://h:81/", table.findValue("Location"));
        assertNull(table.findValue("Missing"));
        assertNull(table.getValue(99));
        // Parsing stops right after the blank line, so the next byte read is the body's 'B'.
        assertEquals('B', in.read());

        List cookies = new java.util.ArrayList();
        table.valuesOf("set-cookie").forEachRemaining(cookies::add);
        assertEquals(Arrays.asList("a=1", "b=2"), cookies);
        assertFalse(table.valuesOf("WWW-Authenticate").hasNext());

        Map all = table.toMap();
        // toMap groups repeated headers under the first spelling seen, "Set-Cookie", and files the
        // status line under the null key.
        assertEquals(Arrays.asList("HTTP/1.1 200 OK"), all.get(null));
        assertEquals(Arrays.asList("a=1", "b=2"), all.get("Set-Cookie"));
        // getFiltered leaves out the named headers, matched regardless of case, and also drops the
        // status line.
        Map filtered = table.getFiltered(new String[] { "set-cookie" });
        assertFalse(filtered.containsKey("Set-Cookie"));
        assertFalse(filtered.containsKey(null));
        assertEquals(Arrays.asList("text/plain"), filtered.get("Content-Type"));
    }

    @Test
    void interimResponseIsConsumedBeforeTheFinalOne() throws Exception {
        InputStream in = bytes("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 201 Created\r\nContent-Length: 0\r\n\r\n");
        HeaderTable table = new HeaderTable();
        table.parse(in);
        // consume clears what the interim 100 parse stored, so the final response's status line
        // lands at index 0 and index 2 stays empty.
        table.consume();
        table.parse(in);
        assertEquals("HTTP/1.1 201 Created", table.getValue(0));
        assertEquals("Content-Length", table.getKey(1));
        assertNull(table.getKey(2));
    }

    @Test
    void requestIsPrintedWithItsRequestLineFirst() {
        HeaderTable table = new HeaderTable();
        table.add("Accept", "a");
        table.add("accept", "b");
        table.setIfAbsent("Host", "h");
        table.setIfAbsent("HOST", "other");
        table.setHeader("ACCEPT", "*/*");
        // Though set last, the request line prints first, as the expected text shows.
        table.setRequestLine("GET /x HTTP/1.1", null);
        assertEquals("GET /x HTTP/1.1\r\nAccept: */*\r\nHost: h\r\n\r\n", print(table));

        // a tunnel request drops its line once sent; a redirect replaces it
        table.setLine(0, null, null);
        assertEquals("Accept: */*\r\nHost: h\r\n\r\n", print(table));
        table.setLine(0, "POST /y HTTP/1.1", null);
        assertEquals("POST /y HTTP/1.1\r\nAccept: */*\r\nHost: h\r\n\r\n", print(table));

        table.clear();
        // An empty table prints only the terminating blank line.
        assertEquals("\r\n", print(table));
    }

    private static String print(HeaderTable table) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        table.print(ps);
        ps.flush();
        return out.toString();
    }

    @Test
    void nonProxyPatternsMatchHostsAndBadOnesAreRefused() throws Exception {
        NonProxyHostList list = new NonProxyHostList();
        list.put("localhost", Boolean.TRUE);
        list.put("*.example.com", Boolean.TRUE);
        list.put("192.168.*", Boolean.TRUE);

        assertEquals(Boolean.TRUE, list.get("localhost"));
        assertEquals(Boolean.TRUE, list.get("www.example.com"));
        assertEquals(Boolean.TRUE, list.get("192.168.1.20"));
        // Matches cover the whole host name: "*.example.com" needs something before
        // ".example.com", "localhost" does not match as a prefix, and "192.168.*" matches only at
        // the start.
        assertNull(list.get("example.com"));
        assertNull(list.get("localhost.evil.org"));
        assertNull(list.get("10.192.168.1"));

        // An asterisk inside the pattern, asterisks at both ends, and an empty pattern are all
        // refused with HostListException.
        assertThrows(HostListException.class, () -> list.put("a*b.com", Boolean.TRUE));
        assertThrows(HostListException.class, () -> list.put("*a*", Boolean.TRUE));
        assertThrows(HostListException.class, () -> list.put("", Boolean.TRUE));

        NonProxyHostList any = new NonProxyHostList();
        // A lone asterisk matches every host.
        any.put("*", Boolean.TRUE);
        assertEquals(Boolean.TRUE, any.get("anything.org"));
    }
}
