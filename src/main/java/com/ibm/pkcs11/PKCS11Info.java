/*
 * Holds the five CK_INFO fields of a PKCS#11 library, set once in the constructor, and renders
 * them as five labelled lines; both version ints are formatted by PKCS11.versionString and the
 * flags by PKCS11.flagsToString with this class's bit and name tables.
 */
package com.ibm.pkcs11;

/**
 * General information about a PKCS#11 library (CK_INFO)
 *
 */

public class PKCS11Info
{
    // CK_INFO defines no flag bits of its own
    private static final int[] FLAG_BITS = {};
    /**
     * Kept parallel to FLAG_BITS, index for index; both are empty, so flagsToString is given no
     * bit names to use.
     */
    private static final String[] FLAG_NAMES = {};

    private final int cryptokiVersion;
    private final String manufacturerID;
    private final int flags;
    private final String libraryDescription;
    private final int libraryVersion;

    public PKCS11Info(int cryptokiVersion, String manufacturerID, int flags,
                      String libraryDescription, int libraryVersion)
    {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Cryptoki version: ").append(PKCS11.versionString(cryptokiVersion));
        sb.append("\nManufacturer: ").append(manufacturerID);
        sb.append("\nFlags: ").append(PKCS11.flagsToString(flags, FLAG_BITS, FLAG_NAMES, "|"));
        sb.append("\nLibrary: ").append(libraryDescription);
        sb.append("\nLibrary version: ").append(PKCS11.versionString(libraryVersion));

        return sb.toString();
    }
}
