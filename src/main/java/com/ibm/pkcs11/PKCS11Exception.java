package com.ibm.pkcs11;

/**
 * Signals a failure reported by the PKCS#11 library
 *
 */

public class PKCS11Exception extends Exception
{
    public PKCS11Exception(String message)
    {
        super(message);
    }
}
