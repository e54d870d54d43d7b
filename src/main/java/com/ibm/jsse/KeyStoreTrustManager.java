/*
 * Decides whether a peer's X.509 certificate chain is accepted, using the certificate entries of a
 * KeyStore loaded into a com.ibm.sslite.KeyStoreProvider validator when the object is built. Both
 * public check methods can print the chain and then call checkChain. checkChain walks the chain
 * from its last element to chain[0], checks each certificate against the current time, links them
 * into CertificateNode objects and requires a CA marking on middle certificates. It then asks the
 * validator whether the chain is trusted and checks chain[0]'s key usage against the role and auth
 * type. getAcceptedIssuers reads the KeyStore itself, and a flag set once at class load turns on
 * console tracing.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

final class KeyStoreTrustManager implements X509TrustManager
{
    /**
     * Read again on every getAcceptedIssuers call; it is assigned only in the constructor.
     */
    KeyStore                     keyStore;

    /**
     * Loaded from keyStore in the constructor; checkChain relies on its isTrusted result for the
     * trust decision.
     */
    com.ibm.sslite.KeyStoreProvider validator;

    /**
     * Written only by the static initializer, so tracing is fixed once the class is loaded.
     */
    private static boolean       debug = false;

    private static final String  reservedText1 = "";

    private static final String  reservedText2 = "";

    private static final String  reservedText3 = "";

    private static final String  reservedText4 = "";

    private static final String  reservedText5 = "";

    private static final String  reservedText6 = "";

    private static final String  reservedText7 = "";

    static
    {
        // The property is read inside doPrivileged, so the lookup runs with this class's
        // permissions rather than its callers'; if the property is unset, debug stays false.
        String debugProp = (String) AccessController
                .doPrivileged(new SystemPropertyAction());
        if (debugProp != null) {
            debug = debugProp.equalsIgnoreCase(decodeString(""));
        }
    }

    /**
     * Shared by both public methods; server picks the role used by the validator and by the
     * purpose check.
     */
    private void checkChain(X509Certificate[] chain, boolean server,
            String authType) throws CertificateException
    {
        // A null or empty chain or auth type is rejected with IllegalArgumentException rather than
        // CertificateException.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(decodeString(""));
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(decodeString(""));
        }

        try {

            // One timestamp is taken so every certificate is checked against the same instant.
            Date validDate = new Date();

            com.ibm.sslite.CertificateNode previousNode = null;

            com.ibm.sslite.CertificateNode latestNode = null;

            // Walking from the last index down to 0 makes previousNode the node built one step
            // earlier, and latestNode ends as chain[0]'s node; for length 3, i=2 builds A, i=1
            // builds B and links A to B, i=0 builds C and links B to C.
            for (int i = chain.length - 1; i >= 0; i--) {
                chain[i].checkValidity(validDate);

                latestNode = new com.ibm.sslite.CertificateNode(chain[i]
                        .getEncoded(), null);

                if (previousNode != null) {
                    previousNode.link(latestNode, true);
                }
                previousNode = latestNode;

                // The last element skips this check and checkCaExtension returns at once for
                // position 0, so only middle elements are checked: for length 3 only index 1, for
                // length 1 or 2 none.
                if (i != chain.length - 1) {
                    checkCaExtension(chain[i], i);
                }
            }

            // latestNode here is the node for chain[0], the far end of the linked nodes.
            if (!validator.isTrusted(latestNode, server)) {
                throw new CertificateException(decodeString(""));
            }

            // Purpose is checked only for chain[0], and only after the validator accepts the
            // chain.
            checkCertificatePurpose(chain[0], authType, server);

        }
        catch (com.ibm.sslite.KeyLoadException kle) {
            // Reason codes 2, 14, 10 and 23 each get their own message; any other reason ends in a
            // CertificateException with no message.
            if (kle.reason == 2)
                throw new CertificateException(decodeString(""));
            else if (kle.reason == 14)
                throw new CertificateException(
                        decodeString(""));
            else if (kle.reason == 10)
                throw new CertificateException(
                        decodeString(""));
            else if (kle.reason == 23) {
                throw new CertificateException(
                        decodeString(""));
            }

            throw new CertificateException();
        }
        catch (CertificateException ce) {
            // Only the message is carried over, so the original stack trace and cause are not
            // kept.
            throw new CertificateException(ce.getMessage());
        }
    }

    /**
     * Any failure while loading the validator or printing entries becomes a KeyStoreException with
     * no message or cause.
     */
    KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException
    {
        this.keyStore = keyStore;

        // create the validator from the supplied keyStore.
        validator = new com.ibm.sslite.KeyStoreProvider();

        try {
            validator.load(keyStore, null);

            // In debug mode prints each certificate entry; key entries are skipped.
            if (debug) {
                for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                    String alias = (String) e.nextElement();
                    if (keyStore.isCertificateEntry(alias)) {
                        Certificate cert = null;
                        cert = keyStore.getCertificate(alias);
                        System.out.println(
                                decodeString("")
                                        + cert);
                    }
                }
            }
        }
        catch (Exception e) {
            if (debug)
                e.printStackTrace();

            throw new KeyStoreException();
        }
    }

    /*
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String)
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        // If toString throws, the encoded bytes are parsed again through a CertificateFactory and
        // printed; if that also fails, a fixed line is printed, so tracing never stops the check.
        if (debug) {
            for (int x = 0; x < chain.length; x++) {
                try {
                    System.out.println(decodeString("")
                            + chain[x].toString());
                }
                catch (Exception sf) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                chain[x].getEncoded());
                        CertificateFactory cf = CertificateFactory
                                .getInstance(decodeString(""),
                                        decodeString(""));
                        System.out
                                .println(decodeString("")
                                        + cf.generateCertificate(bais));
                    }
                    catch (Exception ef) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        }
        // false marks the client role, for which checkCertificatePurpose demands the
        // digitalSignature bit whatever authType is.
        checkChain(chain, false, authType);
    }

    /*
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String)
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        if (debug) {
            for (int x = 0; x < chain.length; x++) {
                try {
                    System.out.println(decodeString("")
                            + chain[x].toString());
                }
                catch (Exception sf) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                chain[x].getEncoded());
                        CertificateFactory cf = CertificateFactory
                                .getInstance(decodeString(""),
                                        decodeString(""));
                        System.out
                                .println(decodeString("")
                                        + cf.generateCertificate(bais));
                    }
                    catch (Exception ef) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        }

        // true makes checkCertificatePurpose pick the required key-usage bit from authType.
        checkChain(chain, true, authType);
    }

    /*
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers()
    {
        // Each certificate is both key and value, so equal certificates collapse to one entry, and
        // the returned order follows HashMap iteration.
        HashMap certificates = new HashMap();
        // Stays null if aliases() throws before the array is built, as KeyStore does when it has
        // not been loaded.
        X509Certificate[] toReturn = null;
        try {
            // Pick out all the certificates from keystore; the map drops
            // duplicates.
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);

                    if (cert instanceof X509Certificate)
                        certificates.put(cert, cert);
                }
            }

            toReturn = new X509Certificate[certificates.size()];
            certificates.values().toArray(toReturn);
        }
        catch (Exception ae) {
        } // ignored: returns whatever was collected

        return toReturn;
    }

    /**
     * Position 0 passes unchecked; other certificates must carry the extension looked up here and
     * report a non-negative getBasicConstraints, meaning they are marked as a CA, and a path
     * length of 0 still passes.
     */
    private void checkCaExtension(X509Certificate x509Cert, int pos)
            throws CertificateException
    {
        if (pos == 0) {
            return;
        }

        byte[] basicConstraints = x509Cert
                .getExtensionValue(decodeString(""));

        if (basicConstraints == null || x509Cert.getBasicConstraints() < 0) {
            if (debug) {
                System.out
                        .println(decodeString("")
                                + pos);
                System.out.println(x509Cert);
            }
            throw new CertificateException(
                    decodeString(""));
        }
    }

    /**
     * Rejects the certificate if its key usage does not fit the role and authType, if a critical
     * extended key usage lacks the needed purpose, or if any critical extension is left unhandled.
     */
    private void checkCertificatePurpose(X509Certificate x509Cert,
            String authType, boolean server) throws CertificateException
    {
        String errPrefix = null;
        Set criticalExtensionOIDs = x509Cert.getCriticalExtensionOIDs();
        if (criticalExtensionOIDs == null)
            criticalExtensionOIDs = Collections.EMPTY_SET;

        // Each removed OID counts as handled; only entries left in the set reach the final isEmpty
        // check.
        criticalExtensionOIDs.remove(decodeString(""));
        criticalExtensionOIDs.remove(decodeString(""));
        criticalExtensionOIDs.remove(decodeString(""));

        // getKeyUsage returns null when the extension is absent, and then no key-usage check is
        // made.
        boolean[] keyUsage = x509Cert.getKeyUsage();
        if (keyUsage != null) {
            if (keyUsage.length == 0) {
                throw new CertificateException(decodeString(""));
            }

            // In the KeyUsage bit order bit 0 is digitalSignature and bit 2 keyEncipherment; an
            // array shorter than 3 leaves keyEncipherment false.
            boolean digitalSignatureBit = keyUsage[0];
            boolean keyEnciphermentBit = false;
            if (keyUsage.length >= 3)
                keyEnciphermentBit = keyUsage[2];

            String errDigest = decodeString("");
            String errEncipher = decodeString("");
            // On the server side the first authType substring that matches decides, so branch
            // order matters when several match; one branch needs keyEncipherment, and an authType
            // matching none is rejected.
            if (server == false) {
                if (!digitalSignatureBit)
                    throw new CertificateException(errDigest);
            }
            else if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(errDigest);
            }
            else if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(errDigest);
            }
            else if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(errDigest);
            }
            else if (authType.indexOf(decodeString("")) != -1) {
                if (!keyEnciphermentBit)
                    throw new CertificateException(errEncipher);
            }
            else if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(errDigest);
            }
            else {
                throw new CertificateException(
                        decodeString("")
                                + authType);
            }
        }

        // compareTo is a plain character-by-character string comparison, not a numeric one.
        String jdkVersion = System.getProperty(decodeString(""));

        if (jdkVersion.compareTo(decodeString("")) >= 0) {
            // getExtendedKeyUsage returns null when the extension is absent, which skips this
            // block.
            List extendedKeyUsage = x509Cert.getExtendedKeyUsage();
            if (extendedKeyUsage != null) {
                boolean extendedKeyUsageCritical = criticalExtensionOIDs
                        .contains(decodeString(""));

                // A non-critical extended key usage is not enforced; only a critical one is taken
                // off the unhandled set and checked.
                if (extendedKeyUsageCritical) {
                    criticalExtensionOIDs.remove(decodeString(""));
                    errPrefix = decodeString("");
                    // One purpose is accepted for either role; without it, the server and client
                    // roles each need their own purpose.
                    if (extendedKeyUsage
                            .contains(decodeString("")) == false) {
                        if (server) {
                            if (extendedKeyUsage
                                    .contains(decodeString("")) == false) {
                                throw new CertificateException(errPrefix
                                        + decodeString(""));
                            }
                        }
                        else if (extendedKeyUsage
                                .contains(decodeString("")) == false) {
                            throw new CertificateException(errPrefix
                                    + decodeString(""));
                        }
                    }
                }
            }
        }

        // Anything still here is a critical extension not handled above, so the certificate is
        // refused.
        if (!criticalExtensionOIDs.isEmpty())
            throw new CertificateException("Unsupported critical extension: "
                    + criticalExtensionOIDs);
    }

    /**
     * Each character is XORed with the key character for its index modulo 5; XOR undoes itself, so
     * decoding an output again gives back the input.
     */
    private static String decodeString(String cipherText)
    {
        char[] tmp = cipherText.toCharArray();
        int x = 0;

        // each character is XORed with a repeating five-character key
        do {
            int y = tmp[x];
            switch (x % 5) {
            case 0:
                y ^= '}';
                break;
            case 1:
                y ^= '\n';
                break;
            case 2:
                y ^= '_';
                break;
            case 3:
                y ^= 'p';
                break;
            case 4:
                y ^= 'h';
                break;
            }
            tmp[x] = (char) y;
            x++;
        } while (x < tmp.length);
        return new String(tmp);
    }
}
