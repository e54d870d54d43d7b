package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X500NameTest {
    @Test
    void distinguishedNameParsed() throws Exception {
        // DER form, as X509ChainProvider reads a CertificateRequest; the name reads as getIssuerDN() does
        X500Name der = new X500Name(new X500Principal("CN=Test CA, O=Test").getEncoded());
        // The name reads back in the order it was written.
        assertEquals("CN=Test CA, O=Test", der.getName());
        assertEquals("Test CA", der.getCommonName());

        // string form, as HttpsClient checks a host name; the most specific CN counts
        assertEquals("host.example.com",
            new X500Name("CN=host.example.com,CN=outer,O=Example\\, Inc.,C=US").getCommonName());
        // A name with no CN gives null.
        assertNull(new X500Name("O=Example, C=US").getCommonName());
    }

    @Test
    void malformedNameIsIOException() {
        // X509ChainProvider turns this IOException into a refused certificate request
        assertThrows(IOException.class, () -> new X500Name(new byte[] { 0x30, 0x05, 0x31 }));
        // Text with no attribute=value pair fails the same way.
        assertThrows(IOException.class, () -> new X500Name("not a name"));
    }
}
