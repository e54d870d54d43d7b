/*
 * Returns, from a privileged block, the value of the system property whose name decode produces,
 * or null when that property is unset. HttpsClient.loadCipherSuites runs it through
 * AccessController.doPrivileged, splits the value into tokens and passes them to
 * SSLSocket.setEnabledCipherSuites.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesPropertyAction implements PrivilegedAction {

    private final HttpsClient owner;

    CipherSuitesPropertyAction(HttpsClient owner) {
        this.owner = owner;
    }

    public Object run() {
        return System.getProperty(decode(""));
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with one of five key characters chosen by its index modulo 5;
        // index 7, for example, uses the key of case 2, and XORing again with the same key
        // restores the input.
        char[] ac = s.toCharArray();
        int j = ac.length;
        int k = 0;
        do {
            char c = ac[k];
            char c1;
            switch (k % 5) {
            case 0:
                c1 = '\035';
                break;

            case 1:
                c1 = 'l';
                break;

            case 2:
                c1 = '\004';
                break;

            case 3:
                c1 = '"';
                break;

            default:
                c1 = 'n';
                break;
            }
            ac[k] = (char) (c ^ c1);
            k++;
        } while (k < j);

        return new String(ac);
    }
}
