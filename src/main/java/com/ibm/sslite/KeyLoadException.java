package com.ibm.sslite;

/**
 * Failure while loading, checking or using certificates and keys.
 * Unchecked, since it passes through methods that declare nothing.
 */
public class KeyLoadException extends RuntimeException {
    /**
     * Reason code, for instance 2 fatal, 3 or 4 unrecoverable key,
     * 10 malformed certificate, 14 not issued by its issuer, 23 no such
     * algorithm, 25 expired.
     */
    public int reason;

    /**
     * The message holds only the code, so callers branch on reason. SSLiteConnection turns 25 into
     * a certificate_expired alert.
     */
    public KeyLoadException(int reason) {
	super("reason " + reason);
	this.reason = reason;
    }
}
