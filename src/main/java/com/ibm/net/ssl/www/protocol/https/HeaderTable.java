package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * An ordered table of header lines. Line 0 is the request line, kept as a key
 * with no value, or the status line of a response, kept as a value with no key.
 * Header names are compared without regard to case.
 */
public class HeaderTable {

    /**
     * keys and values are parallel lists: one index is one line, and every change updates both.
     */
    private final ArrayList keys = new ArrayList();

    private final ArrayList values = new ArrayList();

    // Index of the first line read by the last parse
    private int parsedFrom;

    /*
     * Puts a request line before all other lines.
     */
    public synchronized void setRequestLine(String line, String value) {
        // Inserting at 0 moves every existing line down by one index.
        keys.add(0, line);
        values.add(0, value);
    }

    /*
     * Replaces line n, or adds a line if there are not that many.
     */
    public synchronized void setLine(int n, String key, String value) {
        // A negative n is ignored. An n past the end appends at the end, not at n: with 3 lines,
        // setLine(7, ...) fills index 3.
        if (n < 0)
            return;
        if (n < keys.size()) {
            keys.set(n, key);
            values.set(n, value);
        } else {
            add(key, value);
        }
    }

    public synchronized void setIfAbsent(String key, String value) {
        // Keys match without regard to case; a null key matches only the keyless status line.
        if (indexOf(key) == -1)
            add(key, value);
    }

    /*
     * Replaces every line with this key by one line, or adds it.
     */
    public synchronized void setHeader(String key, String value) {
        int i = indexOf(key);
        if (i == -1) {
            add(key, value);
            return;
        }
        values.set(i, value);
        for (int j = keys.size() - 1; j > i; j--) {
            if (sameKey(key, (String) keys.get(j))) {
                keys.remove(j);
                values.remove(j);
            }
        }
    }

    public synchronized void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    /*
     * Returns the value of the last line with this key, or null.
     */
    public synchronized String findValue(String key) {
        // Searching from the end makes the last duplicate win.
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (sameKey(key, (String) keys.get(i)))
                return (String) values.get(i);
        }
        return null;
    }

    public synchronized String getKey(int n) {
        return n >= 0 && n < keys.size() ? (String) keys.get(n) : null;
    }

    public synchronized String getValue(int n) {
        return n >= 0 && n < values.size() ? (String) values.get(n) : null;
    }

    /*
     * Returns the values of every line with this key, in order.
     */
    public synchronized Iterator valuesOf(String key) {
        // The values are copied, so later changes to the table do not affect the returned
        // iterator.
        ArrayList found = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            if (sameKey(key, (String) keys.get(i)))
                found.add(values.get(i));
        }
        return found.iterator();
    }

    public synchronized void clear() {
        keys.clear();
        values.clear();
        // Old indices are meaningless after clearing, so the parse mark restarts at 0.
        parsedFrom = 0;
    }

    /*
     * Drops the lines read by the last parse, such as an interim response.
     */
    public synchronized void consume() {
        // Removing at the same index repeatedly works because the lists shift down. Lines added
        // after the parse are dropped too.
        while (keys.size() > parsedFrom) {
            keys.remove(parsedFrom);
            values.remove(parsedFrom);
        }
    }

    /*
     * Returns the header fields as unmodifiable lists of values by key, the
     * status line under the null key. Lines without a value are left out.
     */
    public synchronized Map toMap() {
        return collect(new String[0], true);
    }

    /*
     * Like toMap, without the excluded keys and without the status line.
     */
    public synchronized Map getFiltered(String[] excluded) {
        return collect(excluded, false);
    }

    private Map collect(String[] excluded, boolean withStatus) {
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) values.get(i);
            // Keyless request lines have no value and are always skipped. The status line is kept
            // only with withStatus. key is non-null when isExcluded is reached.
            if (value == null || (key == null ? !withStatus : isExcluded(key, excluded)))
                continue;
            String name = key;
            // The first spelling seen names the entry. "Set-Cookie" followed by "set-cookie" both
            // land under "Set-Cookie".
            for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
                String known = (String) it.next();
                if (sameKey(key, known))
                    name = known;
            }
            List list = (List) map.get(name);
            if (list == null) {
                list = new ArrayList();
                map.put(name, list);
            }
            list.add(value);
        }
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // setValue on an entry is not a structural change, so it is allowed during the
            // iteration.
            entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
        }
        return Collections.unmodifiableMap(map);
    }

    /*
     * Writes the lines, each ended by CRLF, then a blank line. A line is the
     * key, the key and value joined by ": ", or a value with no key; lines with
     * neither are left out.
     */
    public synchronized void print(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) values.get(i);
            String line = key == null ? value : value == null ? key : key + ": " + value;
            if (line != null)
                out.print(line + "\r\n");
        }
        // The blank line ends the header block.
        out.print("\r\n");
    }

    /*
     * Reads lines up to a blank line or the end of the stream. The first line
     * read is taken as the status line. A line starting with
     * white space continues the value before it.
     */
    public synchronized void parse(InputStream in) throws IOException {
        // Marked before reading so consume drops exactly the lines of this parse.
        parsedFrom = keys.size();
        StringBuffer line = new StringBuffer();
        while (true) {
            int c = in.read();
            if (c != -1 && c != '\n') {
                // Each byte becomes one char, so bytes above 127 map to the Latin-1 range.
                line.append((char) c);
                continue;
            }
            int end = line.length();
            // Both CRLF and a bare LF end a line.
            if (end > 0 && line.charAt(end - 1) == '\r')
                line.setLength(--end);
            // An empty line ends the block, as does the end of the stream with nothing pending.
            if (end == 0)
                return;
            String text = line.toString();
            line.setLength(0);
            int colon = text.indexOf(':');
            // The first line of each parse is the status line, even if it holds a colon.
            if (keys.size() == parsedFrom) {
                add(null, text);
            } else if (text.charAt(0) == ' ' || text.charAt(0) == '\t') {
                int last = values.size() - 1;
                values.set(last, values.get(last) + " " + text.trim());
            } else if (colon == -1) {
                add(null, text.trim());
            } else {
                // The split is at the first colon, so "Host: a:8080" gives key "Host" and value
                // "a:8080".
                add(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
            }
            if (c == -1)
                return;
        }
    }

    private int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (sameKey(key, (String) keys.get(i)))
                return i;
        }
        return -1;
    }

    private static boolean sameKey(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static boolean isExcluded(String key, String[] excluded) {
        for (int i = 0; i < excluded.length; i++) {
            if (key.equalsIgnoreCase(excluded[i]))
                return true;
        }
        return false;
    }
}
