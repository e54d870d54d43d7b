/*
 * Checks that getFirstTokenSlot returns the first slot from getSlotList(true) when the soft token
 * reports one, and null when it reports none; each instance is initialized with libInitialize
 * before use.
 */
package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PKCS11Test {

    @Test
    void firstTokenSlotIsTheSlotHoldingATokenOrNone() throws PKCS11Exception {
        PKCS11 withToken = new SoftTokenPKCS11(true);
        withToken.libInitialize();
        assertSame(withToken.getSlotList(true)[0], withToken.getFirstTokenSlot());

        PKCS11 empty = new SoftTokenPKCS11(false);
        empty.libInitialize();
        assertNull(empty.getFirstTokenSlot());
    }
}
