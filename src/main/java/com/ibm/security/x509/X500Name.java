package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, parsed from its DER encoding or its string form.
 */
public class X500Name implements Principal {
    private final X500Principal principal;
    private final LdapName ldapName;

    /** Parses a DER-encoded distinguished name. */
    public X500Name(byte[] der) throws IOException {
        // Any parse failure, from either constructor, surfaces as an IOException.
        this(toPrincipal(der, null));
    }

    /** Parses a distinguished name in RFC 1779 or RFC 2253 form. */
    public X500Name(String name) throws IOException {
        this(toPrincipal(null, name));
    }

    private X500Name(X500Principal principal) throws IOException {
        this.principal = principal;
        try {
            // getName gives the RFC 2253 form, which LdapName parses.
            ldapName = new LdapName(principal.getName());
        } catch (InvalidNameException e) {
            throw new IOException(e.getMessage());
        }
    }

    private static X500Principal toPrincipal(byte[] der, String name) throws IOException {
        try {
            return (der != null) ? new X500Principal(der) : new X500Principal(name);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Returns the most specific common name (CN), or null if there is none. */
    public String getCommonName() {
        List rdns = ldapName.getRdns(); // the leftmost RDN comes last
        for (int i = rdns.size() - 1; i >= 0; i--) {
            Rdn rdn = (Rdn)rdns.get(i);
            if (rdn.getType().equalsIgnoreCase("CN")) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }

    /** Returns the name in the form of X509Certificate.getIssuerDN().getName(). */
    public String getName() {
        // Comma and space separators: "CN=a, O=b", where principal.getName() gives "CN=a,O=b".
        return principal.toString();
    }

    public String toString() {
        return getName();
    }
}
