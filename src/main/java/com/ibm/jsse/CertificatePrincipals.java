package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** Principals of a certificate in the X500Principal form */
final class CertificatePrincipals {

	private CertificatePrincipals() {}

	/** Returns the issuer of an X.509 certificate as an X500Principal */
	static Principal getIssuer(Certificate cert) {
		// Throws ClassCastException for a certificate that is not X.509.
		return ((X509Certificate)cert).getIssuerX500Principal();
	}
}
