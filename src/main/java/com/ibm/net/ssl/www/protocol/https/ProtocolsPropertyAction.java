/*
 * Returns, from a privileged block, the value of the system property named by decode, or null when
 * unset. HttpsClient.loadProtocols splits that value into tokens and resetConnection passes them
 * to SSLSocket.setEnabledProtocols before starting the handshake.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProtocolsPropertyAction implements PrivilegedAction {

    private final HttpsClient owner;

    ProtocolsPropertyAction(HttpsClient owner) {
        this.owner = owner;
    }

    public Object run() {
        return System.getProperty(decode(""));
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with one of five key characters selected by its index modulo 5;
        // index 7 uses the key of case 2.
        char[] ac = s.toCharArray();
        int j = ac.length;
        int k = 0;
        do {
            char c = ac[k];
            char c1;
            switch (k % 5) {
            case 0:
                c1 = '`';
                break;

            case 1:
                c1 = '\n';
                break;

            case 2:
                c1 = '\022';
                break;

            case 3:
                c1 = '%';
                break;

            default:
                c1 = '|';
                break;
            }
            ac[k] = (char) (c ^ c1);
            k++;
        } while (k < j);

        return new String(ac);
    }
}
