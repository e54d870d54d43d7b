package com.ibm.jsse;

import com.ibm.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertificateNode;
import com.ibm.sslite.KeyLoadException;
import com.ibm.sslite.PrivateKeyEngine;
import com.ibm.sslite.ProviderSlot;

/** 
 * Class X509ChainProvider - Supplies certificate chains, random bytes and
 * trust decisions taken from the JSSE key and trust managers.
 */
final class X509ChainProvider extends ProviderSlot
{
	private static boolean debug = false;
	private X509KeyManager keyManager;
	private X509TrustManager trustManager;
	private SecureRandom secureRandom;
	static {
		/* Obtain the system property indicating debugging mode. */

		String debugProp = (String) AccessController.doPrivileged(new PropertyReader());

		if (debugProp != null)
			debug = debugProp.equalsIgnoreCase(decodeString(""));
	}
	/** 
	 * Class X509ChainProvider Constructor.
	 */
	X509ChainProvider(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random)
	{
		this.keyManager = keyManager;
		this.trustManager = trustManager;
		secureRandom = random;
	}
	/** 
	 * Converts a CertificateNode linked list representing a certificate chain
	 * into an array of X509Certificate objects.
	 */
	X509Certificate[] toX509Certificates(CertificateNode chain)
	{
		X509Certificate[] certs = null;
		CertificateNode cn, next;
		int n;

		if (chain != null) {
			/* Count the nodes, stopping at a node that links to itself. */
			for (n = 1, cn = chain; (next = cn.getNext()) != null && cn != next; n++) {
				cn = next;
			}

			certs = new X509Certificate[n];

			try {
				CertificateFactory cf = CertificateFactory.getInstance(decodeString(""));

				/* Convert the encoded certificate byte string into an
				X509Certificate object. */

				for (int i = 0; i < n; i++) {
					InputStream is = new ByteArrayInputStream(chain.getEncoded());

					certs[i] = (X509Certificate) cf.generateCertificate(is);
					chain = chain.getNext();
				}
			} catch (Exception e) {
				certs = null;
			}
		}

		return certs;
	}
	/** 
	 * Converts a CertificateNode linked list representing a certificate chain
	 * into an array of java.security.Certificate objects.
	 */
	Certificate[] toCertificates(CertificateNode chain)
	{
		Certificate[] certs = null;
		CertificateNode cn, next;
		int n;

		if (chain != null) {
			/* Count the nodes, stopping at a node that links to itself. */
			for (n = 1, cn = chain; (next = cn.getNext()) != null && cn != next; n++) {
				cn = next;
			}

			certs = new Certificate[n];

			try {

				/* Convert the encoded certificate byte string into an
				X509Certificate object. */

				for (int i = 0; i < n; i++) {
					CertificateFactory cf = CertificateFactory.getInstance(decodeString(""));
					InputStream is = new ByteArrayInputStream(chain.getEncoded());

					certs[i] = (X509Certificate) cf.generateCertificate(is);
					chain = chain.getNext();
				}
			} catch (CertificateException e) {
				certs = null;
			}
		}

		return certs;
	}
	/** 
	 * Returns the certificate chain represented by a CertificateNode linked
	 * list for the given alias.
	 */
	CertificateNode getChainForAlias(String alias)
	{
		String[] engineArgs = { decodeString(""), decodeString("") };
		CertificateNode node, chain = null;
		PrivateKey key;
		X509Certificate[] certs;

		certs = keyManager.getCertificateChain(alias);

		key = keyManager.getPrivateKey(alias);

		if ((certs == null) || (key == null))
			return null;

		/* A key in one of the directly usable encodings is stored with the
		chain itself; any other key is wrapped in a PrivateKeyEngine. */

		try {
			String format;

			if (((format = key.getFormat()) == null)
				|| (!format.equals(decodeString("")) && !format.equals(decodeString("")))) {
				throw new Exception(); // Used by catch to handle key differently.
			}

			for (int i = 0; i < certs.length; i++) {
				if (i == 0) {
					chain = new CertificateNode(certs[0].getEncoded(), key.getEncoded(), null);
				} else {
					node = new CertificateNode(certs[i].getEncoded(), null);

					if (!node.addToChain(chain, false)) {
						return null;
					}
				}
			}
		} catch (Exception e) {
			/* Try to use the more generic PrivateKeyEngine interface. */

			try {
				for (int i = 0; i < certs.length; i++) {
					if (i == 0) {
						chain = new PrivateKeyEngine(certs[0].getEncoded(), null, key, engineArgs);
					} else {
						node = new CertificateNode(certs[i].getEncoded(), null);

						if (!node.addToChain(chain, false)) {
							return null;
						}
					}
				}
			} catch (Exception f) {
				return null;
			}
		}

		return chain;
	}
	/** 
	 * Returns the requested number of random bytes.
	 */
	public byte[] nextRandomBytes(int length)
	{
		if (secureRandom == null)
			return null;
		byte[] bytes = new byte[length];
		secureRandom.nextBytes(bytes);
		return bytes;
	}
	/** 
	 * Returns the chain for the alias chosen from a list of distinguished
	 * names passed by the peer.
	 */
	public CertificateNode[] chooseAliasFromRequest(
		byte[] reqBytes,
		int offset,
		int limit,
		int keyTypeCode,
		boolean noRequest)
	{
		if (keyManager == null)
			return null;

		String alias = null;
		X500Name[] issuers = null;
		X500Name x500name = null;
		int i = 0, nameLength;
		ArrayList<X500Name> principals = new ArrayList<X500Name>();

		/* Construct an array of principals from the given byte array. */
		if (reqBytes != null && limit > 0) {
			for (;;) {

				/* Determine the byte length of a distinguished name. */
				nameLength = readUnsignedShort(reqBytes, offset + i);
				i += 2;

				/* Verify that bounds are not exceeded. */

				if ((limit - i) < nameLength) {
					break;
				}

				if (nameLength < 0) {
					break;
				}

				/* Create a byte array and populate with DN. */
				byte[] tempBytes = new byte[nameLength];
				System.arraycopy(reqBytes, offset + i, tempBytes, 0, nameLength);
				try {
					x500name = new X500Name(tempBytes);
				} catch (IOException e) {
					if (debug)
						System.out.println(decodeString(""));
					throw new KeyLoadException(2);
				}
				if (debug)
					System.out.println(decodeString("") + x500name);
				principals.add(x500name);

				i += nameLength;

				if ((i + 5) >= limit)
					break;
			}

			/* Verify the parsing of the DNs was successful. */

			if (i != limit) {
				if (debug)
					System.out.println(decodeString(""));
				throw new KeyLoadException(2);
			}
			issuers =
				principals.toArray(
					new X500Name[principals.size()]);
		}
		String[] types = new String[1];
		types[0] = (keyTypeCode == 1) ? decodeString("") : decodeString("");
		alias =
			(noRequest)
				? keyManager.chooseServerAlias(types[0], issuers, null)
				: keyManager.chooseClientAlias(types, issuers, null);

		CertificateNode[] chain = new CertificateNode[1];
		chain[0] = getChainForAlias(alias);
		return chain;
	}
	/** 
	 * Returns the chain for the alias chosen by default criteria, without a
	 * list of issuers.
	 */
	public CertificateNode chooseAlias(
		int keyTypeCode,
		boolean server,
		boolean noRequest)
	{

		if (keyManager == null)
			return null;
		String keyType = (keyTypeCode == 1) ? decodeString("") : decodeString("");
		String[] types = new String[1];
		types[0] = (keyTypeCode == 1) ? decodeString("") : decodeString("");
		return getChainForAlias(
			(noRequest)
				? keyManager.chooseServerAlias(keyType, null, null)
				: keyManager.chooseClientAlias(
					types,
					null,
					null));
	}
	/** 
	 * Returns the result of the peer certificate chain validation.
	 */
	public boolean verifyPeerChain(CertificateNode cn, boolean peerIsServer)
	{
		if (trustManager == null)
			return false;
		X509Certificate[] certs = toX509Certificates(cn);

		try {
			if (peerIsServer)
				trustManager.checkServerTrusted(certs, decodeString(""));
			else
				trustManager.checkClientTrusted(certs, decodeString(""));
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	/** 
	 * Returns an encoded byte array built from the accepted issuers of the
	 * trust manager.
	 */
	public byte[] getAcceptedIssuersEncoded()
	{
		if (trustManager == null)
			return null;
		X509Certificate[] trustedCerts = trustManager.getAcceptedIssuers();
		CertificateNode cn, root = null;
		ProviderSlot encodedSlot;

		/* Add each trusted certificate to a fresh slot and return its
		encoding. Certificates that fail are skipped. */

		encodedSlot = new ProviderSlot();

		for (int i = 0; i < trustedCerts.length; i++) {
			try {
				cn = new CertificateNode(trustedCerts[i].getEncoded(), null);

				root = encodedSlot.addCertificate(cn, null);

				encodedSlot.addToRepository(root, 1);

			} catch (Exception e) {
			}
		}

		return encodedSlot.getAcceptedIssuersEncoded();
	}
        
   	/** 
	 * Reads 2 bytes from a byte array and return an unsigned integer value.
	 */
        final static int readUnsignedShort(byte[] b, int off) 
        {
	return (b[off]&0xFF)<<8 | (b[off+1]&0xFF);
        }

        /* Decodes a string masked with a repeating five-key XOR. */
        private static String decodeString(String str) {
            char[] chars = str.toCharArray();
            boolean done = false;
            for (int i = 0; !done; i++) {
                char c = chars[i];
                switch (i % 5) {
                    case 0:
                        c = (char) (c ^ 0x3a);
                        break;
                    case 1:
                        c = (char) (c ^ 0x19);
                        break;
                    case 2:
                        c = (char) (c ^ 0x6d);
                        break;
                    case 3:
                        c = (char) (c ^ 0x5a);
                        break;
                    default:
                        c = (char) (c ^ 0x6);
                        break;
                }
                chars[i] = c;
                done = i == chars.length - 1;
            }
            return new String(chars);
        }	
}
