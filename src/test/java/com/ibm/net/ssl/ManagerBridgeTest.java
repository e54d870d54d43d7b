/*
 * Checks that the trust and key manager wrappers pass calls both ways between the javax.net.ssl
 * managers and the com.ibm.net.ssl ones. Each test builds a JDK manager from an in-memory PKCS12
 * store and wraps it in X509...ComIBMWrapper. It then wraps that in X509...JavaxWrapper, so every
 * javax-side call crosses both layers before reaching the JDK manager. The tests check that
 * answers, certificates and keys arrive unchanged, and that unWrap peels back one layer at a time.
 */
package com.ibm.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class ManagerBridgeTest {
    // EC test CA "CN=Test CA, O=Test" and a leaf "CN=localhost, O=Test" it signed (digitalSignature), valid to 2126
    private static final String CA =
          "MIIBqTCCAU+gAwIBAgIUdINOj7bItRi2EphmO9eEcgLiUl4wCgYIKoZIzj0EAwIwITENMAsGA1UECgwEVGVzdDEQ"
        + "MA4GA1UEAwwHVGVzdCBDQTAgFw0yNjEyMTIxNTU3NTRaGA8yMTI2MTExODE1NTc1NFowITENMAsGA1UECgwEVGVz"
        + "dDEQMA4GA1UEAwwHVGVzdCBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABILDn9ky9ziVuHM3MDwJ5WbVbmdO"
        + "h2vuW4Zl7k/K/PBlxsIuXAQlNPxam2JjOHahtMhawtzU98X77R6UncAiogyjYzBhMB0GA1UdDgQWBBT2u4gt/yBL"
        + "QVsrbEGTh/QhHMP1WDAfBgNVHSMEGDAWgBT2u4gt/yBLQVsrbEGTh/QhHMP1WDAPBgNVHRMBAf8EBTADAQH/MA4G"
        + "A1UdDwEB/wQEAwICBDAKBggqhkjOPQQDAgNIADBFAiEA+GZ12WHD1s+8kDhDE8mlUWiUe/qJHs2y1/xX5MGapfwC"
        + "IC04cz4IexQT5nxYMWH2gxR5fZvAde+qzkUaxZnNsR0c";
    private static final String LEAF =
          "MIIBpjCCAUugAwIBAgIUSKmXuLFiA5CaBHe7zNHqQX/5xBIwCgYIKoZIzj0EAwIwITENMAsGA1UECgwEVGVzdDEQ"
        + "MA4GA1UEAwwHVGVzdCBDQTAgFw0yNjEyMTIxNTU3NTVaGA8yMTI2MTExODE1NTc1NVowIzENMAsGA1UECgwEVGVz"
        + "dDESMBAGA1UEAwwJbG9jYWxob3N0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECrpqQLGG1F+JHUvRH0q/vHTT"
        + "zAPmGSpRdytMKeEQlJEO75+D+S34f1uS6l+h2byh8eeQMSAWoSsD/SB/WYg5Q6NdMFswCQYDVR0TBAIwADAOBgNV"
        + "HQ8BAf8EBAMCB4AwHQYDVR0OBBYEFFjrWBojUjHEM1LUvgx0vgiUVUfAMB8GA1UdIwQYMBaAFPa7iC3/IEtBWyts"
        + "QZOH9CEcw/VYMAoGCCqGSM49BAMCA0kAMEYCIQDDNAFMiwppb34Jrn0QUEmVwaFl/h2uW+ydqE5k5k4aWAIhAME0"
        + "IvMD3I6AxFjhYrwN3pBYShwdyu9EaSC5qgUQezGp";
    private static final String LEAF_KEY =
          "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQguq+leWFbJnVJOxuA1QTb5YMlHGKIhdxfEiUdVon+"
        + "G7ShRANCAAQKumpAsYbUX4kdS9EfSr+8dNPMA+YZKlF3K0wp4RCUkQ7vn4P5Lfh/W5LqX6HZvKHx55AxIBahKwP9"
        + "IH9ZiDlD";

    /**
     * Decodes one base64 DER certificate from the constants above; a malformed string makes the
     * factory throw rather than return null.
     */
    private static X509Certificate cert(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static KeyStore emptyStore() throws Exception {
        // load(null, null) is what makes the new store usable: setCertificateEntry and setKeyEntry
        // throw KeyStoreException on a store that was never loaded.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        return ks;
    }

    /**
     * Builds a PKIX trust manager whose only anchor is the given certificate, so trust depends
     * entirely on which certificate the test passes in.
     */
    private static javax.net.ssl.X509TrustManager jdkTrustManager(X509Certificate anchor) throws Exception {
        KeyStore ks = emptyStore();
        ks.setCertificateEntry("anchor", anchor);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        return (javax.net.ssl.X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Test
    void chainCheckedThroughTrustBridgeBothWays() throws Exception {
        X509Certificate ca = cert(CA), leaf = cert(LEAF);
        // Leaf first, issuer second, the order the X509TrustManager check methods expect.
        X509Certificate[] chain = { leaf, ca };
        javax.net.ssl.X509TrustManager jdk = jdkTrustManager(ca);

        X509TrustManagerComIBMWrapper older = new X509TrustManagerComIBMWrapper(jdk);
        // The com.ibm-side methods answer with a boolean, so a chain the JDK manager accepts comes
        // back as true.
        assertTrue(older.isServerTrusted(chain));
        assertTrue(older.isClientTrusted(chain));

        X509TrustManagerJavaxWrapper javax = new X509TrustManagerJavaxWrapper(older);
        // The auth type strings go through to the JDK manager. The check methods throw on refusal,
        // so getting past these two lines is the pass.
        javax.checkServerTrusted(chain, "ECDHE_ECDSA");
        javax.checkClientTrusted(chain, "EC");
        // Accepted issuers are the anchors of the store behind the JDK manager, here only the CA.
        assertArrayEquals(new X509Certificate[] { ca }, javax.getAcceptedIssuers());
        // SSLConfig.initManagers unwraps both layers to reach the manager underneath
        assertSame(jdk, ((X509TrustManagerComIBMWrapper) javax.unWrap()).unWrap());

        // a chain the javax manager refuses is answered false, not thrown
        X509TrustManagerComIBMWrapper leafOnly = new X509TrustManagerComIBMWrapper(jdkTrustManager(leaf));
        // With only the leaf as anchor, a chain made of the CA alone cannot be built up to a
        // trusted certificate, so the JDK manager refuses it.
        assertFalse(leafOnly.isServerTrusted(new X509Certificate[] { ca }));
        assertFalse(leafOnly.isClientTrusted(new X509Certificate[] { ca }));
    }

    @Test
    void keyChosenThroughKeyBridgeBothWays() throws Exception {
        X509Certificate leaf = cert(LEAF);
        char[] pw = "secret".toCharArray();
        KeyStore ks = emptyStore();
        // The key entry holds the leaf's EC key with chain leaf then CA. It is stored under pw,
        // and kmf.init below is given the same pw so the key manager can recover the key.
        ks.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(LEAF_KEY))), pw,
            new X509Certificate[] { leaf, cert(CA) });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        javax.net.ssl.X509KeyManager jdk = (javax.net.ssl.X509KeyManager) kmf.getKeyManagers()[0];

        // Two layers as in the trust test: the javax wrapper calls the com.ibm wrapper, which
        // calls the JDK key manager.
        X509KeyManagerJavaxWrapper javax = new X509KeyManagerJavaxWrapper(new X509KeyManagerComIBMWrapper(jdk));
        // Null issuers and null socket put no limit on the choice, and the store's only key is EC,
        // so its alias "server" is chosen.
        assertEquals("server", javax.chooseServerAlias("EC", null, null));
        // the first key type that has a key decides
        assertEquals("server", javax.chooseClientAlias(new String[] { "RSA", "EC" }, null, null));
        // The store has no RSA key, so no alias is found and null comes back instead of an
        // exception.
        assertNull(javax.chooseClientAlias(new String[] { "RSA" }, null, null));
        assertEquals(leaf, javax.getCertificateChain("server")[0]);
        assertEquals("EC", javax.getPrivateKey("server").getAlgorithm());
        // unWrap on the outer wrapper yields the com.ibm wrapper, and that one's unWrap yields the
        // JDK manager itself.
        assertSame(jdk, ((X509KeyManagerComIBMWrapper) javax.unWrap()).unWrap());
    }
}
