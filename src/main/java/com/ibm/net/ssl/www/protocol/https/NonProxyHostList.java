package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;

/*
 * Host patterns that bypass the proxy. A pattern is a host name or address,
 * optionally with one '*' at its start (matching any beginning) or at its end
 * (matching any ending); "*" alone matches every host.
 */
public class NonProxyHostList {

    private final ArrayList patterns = new ArrayList();

    private final ArrayList values = new ArrayList();

    /*
     * Adds a pattern with the value a matching host returns.
     */
    public synchronized void put(String pattern, Boolean value) throws HostListException {
        // Only one leading or one trailing '*' is stripped; any '*' left rejects the pattern.
        // "*.example.com" is accepted, while "a*b" and "*a*" are rejected. "*" strips to "" and is
        // accepted.
        String fixed = pattern.startsWith("*") ? pattern.substring(1)
                : pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
        if (pattern.length() == 0 || fixed.indexOf('*') != -1)
            throw new HostListException("bad host pattern: " + pattern);
        patterns.add(pattern);
        values.add(value);
    }

    /*
     * Returns the value of the first pattern the host matches, or null.
     */
    public synchronized Object get(String host) {
        // Patterns are tried in the order they were put, and the first match wins. A stored null
        // value looks the same as no match.
        for (int i = 0; i < patterns.size(); i++) {
            String pattern = (String) patterns.get(i);
            boolean match;
            // Matching is case-sensitive. "*" matches every host because every string ends with
            // "".
            if (pattern.startsWith("*"))
                match = host.endsWith(pattern.substring(1));
            else if (pattern.endsWith("*"))
                match = host.startsWith(pattern.substring(0, pattern.length() - 1));
            else
                match = host.equals(pattern);
            if (match)
                return values.get(i);
        }
        return null;
    }
}
