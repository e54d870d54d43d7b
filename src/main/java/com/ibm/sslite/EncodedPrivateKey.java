/*
 * Wraps private key bytes that are already encoded so they can be used as a
 * java.security.PrivateKey. The constructor stores the bytes and picks one of two algorithm names
 * from algorithmType (1 or any other value), and the getters return those stored values.
 */
package com.ibm.sslite;

import java.security.PrivateKey;

/**
 * Raw private key gets wrapped in this class.
 *@see KeyStoreProvider
 */
class EncodedPrivateKey implements PrivateKey {
    byte[] encodedKey;

    String keyAlgorithm;

    private final KeyStoreProvider owner;

    public EncodedPrivateKey(KeyStoreProvider owner, byte[] encoded, int algorithmType) {
	this.owner = owner;
	encodedKey = encoded;
	keyAlgorithm = (algorithmType == 1 ? decodeString("") : decodeString(""));
    }

    public String getAlgorithm() {
	return keyAlgorithm;
    }

    public String getFormat() {
	return decodeString("");
    }

    /**
     * Returns the same array the constructor received, not a copy, so later changes by either side
     * are visible to the other.
     */
    public byte[] getEncoded() {
	return encodedKey;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String x) {
	char[] y = x.toCharArray();
	int z = y.length;
	int z0 = 0;
	boolean i = (z > 1);
	while (true) {
	    if (i) {
		if (z0 >= z) {
		    return new String(y);
		}
		i = false;
		continue;
	    }
	    else {
		int z1 = z0;
		for (char[] o = y; true; o = y) {

		    o[z1] = (char)(o[z1] ^ (z0 % 5 == 0 ? 0x46 : (z0 % 5 == 1 ? 0x4b : (z0 % 5 == 2 ? 0x3d : (z0 % 5 == 3 ? 0x5a : 0x76)))));

		    z0++;
		    if (z != 0) {
			i = true;
			break;
		    }
		    z1 = z;
		}
	    }
	}
    }
}
