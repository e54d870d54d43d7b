package com.ibm.net.ssl.www.protocol.https;

/*
 * Thrown for a host pattern that cannot be used.
 */
public class HostListException extends Exception {

    public HostListException(String message) {
        super(message);
    }
}
