package com.ibm.pkcs11;

/**
 * The abstract PKCS#11 class
 *
 */

public abstract class PKCS11
{

    // only subclasses construct this
    protected PKCS11() { }

    /**
     * Initializes the library; does nothing by default
     */
    public void libInitialize()
    throws PKCS11Exception
    {
    }

    /**
     * Initializes the library with a parameter object; does nothing by default
     */
    public void libInitialize(Object param)
    throws PKCS11Exception
    {
    }

    /**
     * Finalizes the library; does nothing by default
     */
    public void libFinalize()
    throws PKCS11Exception
    {
    }

    /**
     * Returns information about the library
     */
    abstract public PKCS11Info getInfo()
    throws PKCS11Exception;

    /**
     * Returns the list of slots
     */
    abstract public PKCS11Slot[] getSlotList(boolean tokenPresent)
    throws PKCS11Exception;

    /**
     * Convenience method to return a token slot, if one exists
     */
    public PKCS11Slot getFirstTokenSlot()
    throws PKCS11Exception
    {
        PKCS11Slot[] slots = getSlotList(true);

        if (slots.length > 0) {
            return slots[0];
        }
        return null;
    }

    /**
     * Waits for a slot event
     */
    abstract public PKCS11Slot waitForSlotEvent(boolean wait)
    throws PKCS11Exception;

    /**
     * Get a string representation of our PKCS11 interface
     */
    public String toString()
    {
        try {
            return getInfo().toString();
        } catch (PKCS11Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected void finalize()
    {
        try {
            libFinalize();
        } catch (Throwable e) {
        }
    }

    /************************************************************************
     * 
     * Shared utility methods
     *
     ************************************************************************/

   /************************************************************************
    *
    * Convert our flags bitmap to a string of flag names joined by sep
    *
    ************************************************************************/
    static String flagsToString(
        int flags, int[] flagBits, String[] flagNames, String sep
    ){
        if (flags == 0) {return decodeLiteral("");}

        StringBuffer sb = new StringBuffer(64);

        String comma = "";

        for (int i = 0; i < flagBits.length; i++)
        {
            if ((flags & flagBits[i]) == 0) continue;

            sb.append(comma).append(flagNames[i]);
            comma = sep;
            flags &= ~flagBits[i];
        }
        if (flags != 0) {
            sb.append(comma).append(decodeLiteral("")).append(Integer.toString(flags, 16));
        }
        return sb.toString();
    }

    /************************************************************************
     * 
     * Fetch a cryptoki version as a string
     *
     ************************************************************************/
    static String versionString(int version)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(version >> 8).append('.');
        sb.append((version & 0xff) / 10).append((version & 0xff)% 10);

        return sb.toString();
    }
    
   /************************************************************************
  *
  * Literal string decoder
  *
  ************************************************************************/
   private static String decodeLiteral(String enc)
  {
      char [] toBeDec  = enc.toCharArray();
      int inx = 0;
      // the first character is always processed, so empty input fails
      do
      {
          int key = inx % 5 == 0 ? 118 : inx % 5 == 1 ? 22 : inx % 5 == 2 ? 91 : inx % 5 == 3 ? 19 : 81;
          toBeDec[inx] = (char)(toBeDec[inx] ^ key);
          inx++;
      } while (inx < toBeDec.length);
      return new String(toBeDec);
  }
}
