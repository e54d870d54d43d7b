package com.ibm.sslite;

/**
 * State of one connection handed to CertificateNode.select; this
 * library keeps nothing in it, as the JDK's TLS does the key work.
 */
public class SessionContext {
}
