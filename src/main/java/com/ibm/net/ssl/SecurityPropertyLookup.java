/*
 * run returns the value of one java.security property, or null if it is unset, whose key comes
 * from the private decryptString routine.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

// Reads a security property; meant to run as a privileged action.
class SecurityPropertyLookup implements PrivilegedAction {
    public Object run() {
	return Security.getProperty(decryptString(""));
    }

    /**
     * XORs each character with one of five key values chosen by index mod 5. The scheme matches
     * the other classes in this package, but the key values differ.
     */
    private static String decryptString(String encryptedString) {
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
		    encodedKey = 0x002B;
		    break;
	        case 1:
		    encodedKey = 0x0058;
		    break;
	        case 2:
		    encodedKey = 0x000E;
		    break;
	        case 3:
		    encodedKey = 0x0046;
		    break;
	        default:
		    encodedKey = 0x003C;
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
