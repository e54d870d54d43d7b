package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a header parameter list such as <code>a, b=1, c="x, y"</code> into ordered parts.
 * Parts are separated by commas or white space, so <code>Scheme realm="r"</code> gives a bare
 * token followed by a parameter. A bare token has a null value. Keys are kept in lower case,
 * values as given; quoted values lose their quotes and escapes.
 */
public class KeepAliveHeaderParser {

  private final List keys;

  private final List values;

  // The header value may be null, which gives no parts
  public KeepAliveHeaderParser(String raw) {
    keys = new ArrayList();
    values = new ArrayList();
    if (raw != null) parse(raw);
  }

  private KeepAliveHeaderParser(List keys, List values) {
    this.keys = keys;
    this.values = values;
  }

  /**
   * Example: `Digest realm="a b", qop=auth` gives ("digest", null), ("realm", "a b") and ("qop",
   * "auth").
   */
  private void parse(String raw) {
    int len = raw.length();
    int i = 0;
    while (true) {
      while (i < len && isSeparator(raw.charAt(i))) i++;
      if (i >= len) return;
      // A key ends at a comma, white space or '='.
      int start = i;
      while (i < len && !isSeparator(raw.charAt(i)) && raw.charAt(i) != '=') i++;
      String key = raw.substring(start, i).toLowerCase();
      String value = null;
      // White space is allowed before and after '=', as in "a = 1".
      int j = i;
      while (j < len && isSpace(raw.charAt(j))) j++;
      if (j < len && raw.charAt(j) == '=') {
        i = j + 1;
        while (i < len && isSpace(raw.charAt(i))) i++;
        if (i < len && raw.charAt(i) == '"') {
          StringBuffer quoted = new StringBuffer();
          i++;
          while (i < len && raw.charAt(i) != '"') {
            // A backslash makes the next character literal; a backslash at the very end is kept as
            // it is.
            if (raw.charAt(i) == '\\' && i + 1 < len) i++;
            quoted.append(raw.charAt(i++));
          }
          // Steps over the closing quote; an unclosed quote takes the rest of the header, and the
          // next pass ends the parse.
          i++;
          value = quoted.toString();
        } else {
          // An unquoted value runs up to the next comma or white space.
          start = i;
          while (i < len && !isSeparator(raw.charAt(i))) i++;
          value = raw.substring(start, i);
        }
      }
      keys.add(key);
      values.add(value);
    }
  }

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t';
  }

  private static boolean isSeparator(char c) {
    return c == ',' || isSpace(c);
  }

  // Value of the first part with the given key, or null
  public String getValue(String key) {
    for (int i = 0; i < keys.size(); i++) {
      // Matching ignores case, and the first of any repeated keys wins.
      if (((String) keys.get(i)).equalsIgnoreCase(key)) return (String) values.get(i);
    }
    return null;
  }

  // Value of the given key as a number, or the default when it is missing or not a number
  public int getIntParam(String key, int dflt) {
    try {
      // A missing key fails on null, and a non-number fails to parse; both fall back to the
      // default.
      return Integer.parseInt(getValue(key).trim());
    } catch (RuntimeException e) {
      return dflt;
    }
  }

  // The keys in order
  public Iterator parts() {
    return Collections.unmodifiableList(keys).iterator();
  }

  public String keyAt(int i) {
    return i >= 0 && i < keys.size() ? (String) keys.get(i) : null;
  }

  // Null for a bare token or an index out of range
  public String valueAt(int i) {
    return i >= 0 && i < values.size() ? (String) values.get(i) : null;
  }

  // The parts from index from up to, but not including, index to
  public KeepAliveHeaderParser slice(int from, int to) {
    // The parts are copied, so the slice does not share lists with this parser; bounds outside the
    // parts throw IndexOutOfBoundsException.
    return new KeepAliveHeaderParser(new ArrayList(keys.subList(from, to)), new ArrayList(values.subList(from, to)));
  }
}
