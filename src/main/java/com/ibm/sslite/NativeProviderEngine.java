package com.ibm.sslite;

/**
 * Certificate node whose key operations run through the native bridge.
 */
class NativeProviderEngine extends CertificateNode {
    String alias;

    String algorithm;
    int keyLength;

    /**
     * Chained certificates.
     */
    byte[][] certificates;

    static Class cachedClass;

    NativeProviderEngine(ProviderSlot slot, byte[] cert, String alias,
	byte[][] certificates) {
	super(cert, alias);

	provider = slot;
	this.certificates = certificates;
    }

    NativeProviderEngine(ProviderSlot slot, byte[] cert, String alias,
	String algo, String nativeAlias, int keyLength) {

	super(cert, null, alias);

	provider = slot;
	this.alias = nativeAlias;
	this.algorithm = algo;
	this.keyLength = keyLength;
    }

    boolean usesNativeDigest() {
	return false;
    }

    /**
     * Signs data through the native bridge.
     *
     *@param buf the data.
     *@param off offset of the data.
     *@param len length of the data.
     *@param mode digest selector in the low 16 bits, plus flags.
     *@return the signature.
     */
    public byte[] generateSignature(byte[] buf, int off, int len, int mode) {
	if (keyType == 2 || keyType == 5) {

	    int digest = (mode & 0xffff);
	
	    if (digest != 0) {
		if ((digest & ~0x7) == 0
		    && ((mode & 0x1000000) == 0
			|| digest == CertificateNode.DIGEST_MD5_SHA1)) {

		    buf = ByteUtil.digest
			(digest, 0, buf, off, len, null, 0);

		    len = buf.length;
		    off = 0;
		} else {
		    throw new KeyLoadException(1);
		}
	    }

	    for (int retries = 0; true; ) {
		try {
		    return NativeBridge.sign
			(buf, off, len, this,
			    (digest == CertificateNode.DIGEST_MD5 
				? 32771 :

				(digest == CertificateNode.DIGEST_SHA1 
				    ? 32772 : 
				    32776)));

		} catch (Throwable t) {
		    // On the first failure of this kind, make a reflective call and retry once.
		    if (retries == 0 && t.getClass().getName().equals
			(decodeString(""))) {

			try {
			    Class c = Class.forName
				(decodeString(""));

			    Class[] parameterTypes = 
				{ cachedClass == null ?
				    (cachedClass = loadClass
					(decodeString("")))
				    : cachedClass };

			    Object[] arguments =
				{ decodeString("") };

			    c.getMethod(
				decodeString(""), parameterTypes)
				    .invoke(c, arguments);

			} catch (Exception e) {
			}

			retries = 1;
		    } else {
			throw new KeyLoadException(
			    (t.getMessage() != null && t.getMessage().startsWith(
				decodeString("")) ? 
				Integer.parseInt(t.getMessage().substring(19,
				    21)) : 15));
		    }
		}
	    }
	} else {
	    throw new KeyLoadException(1);
	}
    }

    /**
     * Retrieves raw key bits.
     *
     *@throws KeyLoadException
     */
    public byte[] getEncodedKey() throws KeyLoadException {
	if (keyType == 2 || keyType == 5) {
	    try {
		return NativeBridge.exportKey(this);
	    } catch (Throwable t) {
		throw new KeyLoadException(
		    (t.getMessage() != null && t.getMessage().startsWith(
			decodeString("")) ? 
			Integer.parseInt(t.getMessage().substring(19,
			    21)) : 1));
	    }
	} else {
	    throw new KeyLoadException(1);
	}
    }

    /**
     * Rejects key exchange use; otherwise defers to the superclass.
     *
     *@param session
     *@param keyExchange
     *@param signing
     *@throw KeyLoadException on failure.
     */
    public synchronized int select(SessionContext session,
	boolean keyExchange, boolean signing) {
	if (keyExchange) {
	    throw new KeyLoadException(1);
	} else {
	    return super.select(session, keyExchange, signing);
	}
    }

    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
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

		    o[z1] = (char)(o[z1] ^ (z0 % 5 == 0 ? 0x6a : (z0 % 5 == 1 ? 0x44 : (z0 % 5 == 2 ? 0x5b : (z0 % 5 == 3 ? 0x64 : 0x6a)))));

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
