/*
 * Supplies the proxy port to HttpsClient.loadProxyPort by writing it into the caller's one-element
 * array, since run must return an Object and here returns null. The slot is written only when the
 * property named by decode is set; otherwise it keeps its prior value, which loadProxyPort starts
 * at 0.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class PortPropertyAction implements PrivilegedAction {
    private final HttpsClient owner;
    private final int[] portHolder;

    PortPropertyAction(HttpsClient owner, int[] portHolder) {
        this.owner = owner;
        this.portHolder = portHolder;
    }

    public Object run() {
        if (System.getProperty(decode("")) != null) {
            // Integer.getInteger yields 80 when the property it reads is missing or not a valid
            // integer.
            portHolder[0] = Integer.getInteger(decode(""), 80).intValue();
        }
        return null;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with the key chosen by its index modulo 5; index 8 uses the key
        // of case 3.
        char[] ac = s.toCharArray();
        int j = ac.length;
        int k = 0;
        do {
            char c = ac[k];
            char c1;
            switch (k % 5) {
            case 0:
                c1 = '\023';
                break;

            case 1:
                c1 = '\002';
                break;

            case 2:
                c1 = '>';
                break;

            case 3:
                c1 = '@';
                break;

            default:
                c1 = 'a';
                break;
            }
            ac[k] = (char) (c ^ c1);
            k++;
        } while (k < j);

        return new String(ac);
    }
}
