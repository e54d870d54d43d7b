package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction<Object>
{

	@Override
    public Object run()
    {
        return System.getProperty(decodeString(""
        								+ ""
        								+ ""));
    }
    
    private static String decodeString(String cipherText)
    {
	    char[] tmp = cipherText.toCharArray();
		int x = 0;
	    
		// each character is XORed with a repeating five-character key
		do
		{
			int y = tmp[x];
			switch((x % 5))
			{
				case 0: y ^= '\u000e'; break;
				case 1: y ^= '^'; break;
				case 2: y ^= 'S'; break;
				case 3: y ^= 'N'; break;
				case 4: y ^= '\u0007'; break;
			}
			tmp[x] = (char)y;
			x++;
		}
		while (x < tmp.length);
		return new String(tmp);
    }
}
