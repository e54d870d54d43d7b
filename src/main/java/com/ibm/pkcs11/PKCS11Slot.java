package com.ibm.pkcs11;

/**
 * A slot of a PKCS#11 library, which may hold a token
 *
 */

public class PKCS11Slot
{
    final int slotID;
    final String description;
    final boolean tokenPresent;

    public PKCS11Slot(int slotID, String description, boolean tokenPresent)
    {
        this.slotID = slotID;
        this.description = description;
        this.tokenPresent = tokenPresent;
    }

    public String toString()
    {
        // For example, slot 2 described as "Reader" with a token gives "slot 2: Reader (token
        // present)".
        return "slot " + slotID + ": " + description
            + (tokenPresent ? " (token present)" : " (no token)");
    }
}
