package com.ibm.sslite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The library's random source and digests.
 */
public class ByteUtil {
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * MD5 followed by SHA-1 (36 bytes), as used in TLS 1.0 and 1.1
     * signatures.
     */
    public static final int MD5_SHA1 = CertificateNode.DIGEST_MD5_SHA1;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Fills len bytes of b from off with random bytes.
     *@param context unused; null.
     */
    public static void nextBytes(Object context, byte[] b, int off, int len) {
	// Goes through a temporary array so only b[off..off+len) changes.
	byte[] bytes = new byte[len];

	random.nextBytes(bytes);
	System.arraycopy(bytes, 0, b, off, len);
    }

    /**
     * Mixes len bytes of seed from off into the random source.
     *@param context unused; null.
     */
    public static void addSeed(Object context, byte[] seed, int off, int len) {
	byte[] bytes = new byte[len];

	System.arraycopy(seed, off, bytes, 0, len);
	// On SecureRandom, setSeed adds to the existing seed and never replaces it.
	random.setSeed(bytes);
    }

    /**
     * Digests len bytes of in from off.
     *@param alg one of the CertificateNode.DIGEST_* codes.
     *@param flags unused; 0.
     *@param out receives the digest at outOff; null for a fresh array.
     *@return the array holding the digest.
     *@throws KeyLoadException 23 for an unknown code.
     */
    public static byte[] digest(int alg, int flags, byte[] in, int off,
	int len, byte[] out, int outOff) {

	byte[] d;

	try {
	    // MD5 then SHA-1 over the same input: 16 + 20 = 36 bytes.
	    if (alg == MD5_SHA1) {
		byte[] md5 = digest(CertificateNode.DIGEST_MD5, 0, in, off, len,
		    null, 0);
		byte[] sha = digest(CertificateNode.DIGEST_SHA1, 0, in, off, len,
		    null, 0);

		d = new byte[md5.length + sha.length];
		System.arraycopy(md5, 0, d, 0, md5.length);
		System.arraycopy(sha, 0, d, md5.length, sha.length);
	    } else {
		// Any other code, 0 included, ends in KeyLoadException 23, as does a platform without the
		// named digest. KeyLoadException is unchecked, since this method declares nothing.
		String name = alg == CertificateNode.DIGEST_MD5 ? "MD5" :
		    alg == CertificateNode.DIGEST_SHA1 ? "SHA-1" :
		    alg == CertificateNode.DIGEST_MD2 ? "MD2" : null;

		if (name == null) {
		    throw new NoSuchAlgorithmException();
		}

		MessageDigest md = MessageDigest.getInstance(name);

		md.update(in, off, len);
		d = md.digest();
	    }
	} catch (NoSuchAlgorithmException x) {
	    throw new KeyLoadException(23);
	}

	if (out == null) {
	    return d;
	}
	// out needs d.length bytes of room from outOff.
	System.arraycopy(d, 0, out, outOff, d.length);
	return out;
    }
}
