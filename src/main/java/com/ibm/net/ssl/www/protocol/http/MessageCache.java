/*
 * Keeps cache entries under a key, each key holding a list of entries told apart by path, so that
 * a lookup finds the entry whose path is a prefix of the requested one. put keeps an entry from
 * coexisting with any entry stored beneath its own path, and get searches in list order. Every
 * method locks the instance, so a reader never sees a list while it is being changed.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

class MessageCache
{
  /**
   * Maps each key to a LinkedList of CacheEntry.
   */
  Hashtable entriesByKey = new Hashtable();

  synchronized void dump()
  {
    Enumeration keys = this.entriesByKey.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      LinkedList entries = (LinkedList)this.entriesByKey.get(key);
      System.out.print(new StringBuffer().append(decryptString("")).append(key).append(" ").toString());
      ListIterator iterator = entries.listIterator();
      while (iterator.hasNext()) {
        CacheEntry current = (CacheEntry)iterator.next();
        System.out.print(new StringBuffer().append(current.path).append(" ").toString());
      }
      System.out.println(" ");
    }
  }

  synchronized void put(String key, CacheEntry entry)
  {
    LinkedList entries = (LinkedList)this.entriesByKey.get(key);
    String path = entry.path;
    if (entries == null) {
      entries = new LinkedList();
      this.entriesByKey.put(key, entries);
    }

    // drop entries whose path lies under the new entry's path
    ListIterator iterator = entries.listIterator();
    while (iterator.hasNext()) {
      CacheEntry current = (CacheEntry)iterator.next();
      // Entries with a null path skip the continue and are removed as well. For example, putting
      // "/a" drops "/a/b" but keeps "/c".
      if (current.path != null)
      {
        if (!current.path.startsWith(path)) {
          continue;
        }
      }
      iterator.remove();
    }

    // Once the loop ends the iterator sits at the end, so the new entry is appended last.
    iterator.add(entry);
  }

  synchronized CacheEntry get(String key, String path) {
    LinkedList entries = (LinkedList)this.entriesByKey.get(key);
    if ((entries == null) || (entries.size() == 0))
      return null;
    // A null path returns the first stored entry. Otherwise, the first entry whose path is a
    // prefix wins, so "/a/" matches "/a/x.html".
    if (path == null) {
      return (CacheEntry)entries.get(0);
    }

    ListIterator iterator = entries.listIterator();
    while (iterator.hasNext()) {
      CacheEntry current = (CacheEntry)iterator.next();
      if (path.startsWith(current.path)) {
        return current;
      }
    }

    return null;
  }

  synchronized void remove(String key, CacheEntry entry) {
    LinkedList entries = (LinkedList)this.entriesByKey.get(key);
    if (entries == null)
      return;
    // A null entry empties the list but leaves the key mapped. Otherwise, every entry equal to the
    // argument is removed.
    if (entry == null) {
      entries.clear();
      return;
    }
    ListIterator iterator = entries.listIterator();
    while (iterator.hasNext()) {
      CacheEntry current = (CacheEntry)iterator.next();
      if (entry.equals(current))
        iterator.remove();
    }
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String value)
  {
    char[] chars = value.toCharArray();

    int length = chars.length;
    int k = 0;

    do {
      chars[k] = (char)(chars[k] ^ (k % 5 == 0 ? 117 : k % 5 == 1 ? 44 : k % 5 == 2 ? 7 : k % 5 == 3 ? 11 : 42));
      k++;
    } while (k < length);

    return new String(chars);
  }
}
