/*
 * Reads four system properties inside a privileged action and stores them in a map supplied by the
 * caller, so the caller passes the action to AccessController and then reads the results from its
 * own map. run() always returns null; its only output is the entries it writes.
 */
package com.ibm.jsse;

import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

/** Action to retrieve the system properties for keystore */
class KeyStorePropertyAction implements PrivilegedExceptionAction {

   /**
    * Held by reference and written by run(), so entries appear in the caller's map once the action
    * completes.
    */
   private final HashMap properties;

   KeyStorePropertyAction(HashMap properties) {
      this.properties = properties;
   }

   @SuppressWarnings("unchecked")
public Object run() throws Exception {
      // Two lookups default to an empty string and one to KeyStore.getDefaultType(). The second
      // has no default, so its value can be null, which HashMap accepts.
      properties.put(decode(""),
                     System.getProperty(decode(""), ""));
      properties.put(decode(""),
                     System.getProperty(decode("")));
      properties.put(decode(""),
                     System.getProperty(decode(""),
                                        KeyStore.getDefaultType()));
      properties.put(decode(""),
                     System.getProperty(decode(""), ""));
      return null;
   }
   /**
    * XORs each character with one of five constants picked by its index modulo 5; index 7 gives 7
    * % 5 = 2, selecting 112.
    */
   private static String decode(String s) {
	   String v = "";
	    char enc_value[] = s.toCharArray();
	    boolean first = true;
	    for (int i = 0; first || i < enc_value.length; i++, first = false)
	           switch (i % 5) {
	              case 4: // '\004'
	                  enc_value[i] ^= 38;
	                  break;
	              case 3: // '\003'
	                  enc_value[i] ^= 79;
	                  break;
	              case 2: // '\002'
	                  enc_value[i] ^= 112;
	                  break;
	              case 1: // '\001'
	                  enc_value[i] ^= 114;
	                  break;
	              case 0: // '\0'
	                  enc_value[i] ^= 110;
	           }

	     v = new String(enc_value);
	     return v;
	  }

}
