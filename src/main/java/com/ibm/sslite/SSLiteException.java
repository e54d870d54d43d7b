package com.ibm.sslite;

import java.io.IOException;

/**
 * A TLS connection could not be made or kept.
 */
public class SSLiteException extends IOException {
    /**
     * 1 when the handshake failed (alert tells why), 4 on a
     * protocol error, 3 on any other TLS error.
     */
    public int reason;

    /**
     * TLS alert number of a failed handshake.
     */
    public int alert;

    /**
     * Package-private, so only this package raises it; reason and alert are stored as given, with
     * no check of their range.
     */
    SSLiteException(int reason, int alert, String message, Throwable cause) {
	super(message, cause);

	this.reason = reason;
	this.alert = alert;
    }
}
