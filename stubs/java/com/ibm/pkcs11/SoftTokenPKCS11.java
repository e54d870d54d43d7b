package com.ibm.pkcs11;

/**
 * STAND-IN: takes the place of the native PKCS#11 library and its hardware
 * token, which this machine lacks. It offers one slot that holds one
 * software token (or none), and no cryptographic operations.
 *
 */

public class SoftTokenPKCS11 extends PKCS11
{
    private final PKCS11Slot slot;
    private boolean initialized;

    public SoftTokenPKCS11(boolean tokenPresent)
    {
        slot = new PKCS11Slot(0, "software token stand-in", tokenPresent);
    }

    public void libInitialize()
    throws PKCS11Exception
    {
        if (initialized) {
            throw new PKCS11Exception("CKR_CRYPTOKI_ALREADY_INITIALIZED");
        }
        initialized = true;
    }

    public void libFinalize()
    throws PKCS11Exception
    {
        checkInitialized();
        initialized = false;
    }

    public PKCS11Info getInfo()
    throws PKCS11Exception
    {
        checkInitialized();
        return new PKCS11Info(0x0228, "stand-in", 0, "software token stand-in", 0x0100);
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent)
    throws PKCS11Exception
    {
        checkInitialized();
        if (tokenPresent && !slot.tokenPresent) {
            return new PKCS11Slot[0];
        }
        return new PKCS11Slot[] { slot };
    }

    /**
     * The software token is never inserted or removed, so there is no event
     */
    public PKCS11Slot waitForSlotEvent(boolean wait)
    throws PKCS11Exception
    {
        // Ignores wait and returns null at once, where a real PKCS#11 library can block until a
        // slot event.
        checkInitialized();
        return null;
    }

    private void checkInitialized()
    throws PKCS11Exception
    {
        if (!initialized) {
            throw new PKCS11Exception("CKR_CRYPTOKI_NOT_INITIALIZED");
        }
    }
}
