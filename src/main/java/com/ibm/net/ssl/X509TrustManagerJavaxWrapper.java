/*
 * Adapts this package's X509TrustManager to javax.net.ssl.X509TrustManager. The wrapped boolean
 * isClientTrusted and isServerTrusted answers become a CertificateException when false, and
 * accepted issuers pass straight through. unWrap hands back the wrapped object so callers can
 * reach the original type.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager, UnwrappableTrustManager {
    /**
     * Set once by the constructor, and every method delegates to it; a null argument would make
     * each call throw NullPointerException.
     */
    private X509TrustManager trustManager; // the wrapped trust manager

    /** Trust manager wrapper constructor.
     *
     * @param trustManager the trust manager to wrap
     */
    X509TrustManagerJavaxWrapper(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    /**
     * authType is ignored because the wrapped check takes only the certificate chain.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException  {
        if (!trustManager.isClientTrusted(chain)) {
            throw new CertificateException(decryptString(""));
        }
    }

    /**
     * authType is ignored here too; only the chain decides whether the server is trusted.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException  {
        if (!trustManager.isServerTrusted(chain)) {
            throw new CertificateException(decryptString(""));
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    /**
     * Returns the same wrapped instance that was passed to the constructor.
     */
    public Object unWrap() {
        return this.trustManager;
    }


    /**
     * Builds the exception messages by XORing each character with a five-value key chosen by
     * position mod 5.
     */
    private static String decryptString(String encryptedString)  {
	char decryptedChars[];
        int index, len, encodedKey;
        char key;
        char encodedChars[] = encryptedString.toCharArray();

        len = encodedChars.length;
        index = 0;
        do {
            key =  encodedChars[index];

	// Generate decryption key.
	    switch (index % 5) {
	        case 0:
		    encodedKey = 0x0045;
		    break;
	        case 1:
		    encodedKey = 0x0043;
		    break;
	        case 2:
		    encodedKey = 0x007E;
		    break;
	        case 3:
		    encodedKey = 0x0007;
		    break;
	        default:
		    encodedKey = 0x0068;
		    break;
	    }

	// Decrypt char.
	    encodedChars[index]  = (char) (key ^ encodedKey);
            index++;
        } while (index < len);
        decryptedChars = encodedChars;
        return new String(decryptedChars);
    }
}
