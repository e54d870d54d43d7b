/*
 * A PrivilegedAction that returns the value of one system property, whose name is built by the
 * private decode helper. It is meant to be run through AccessController.doPrivileged, so the read
 * is made with this class's own permissions.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class PropertyReader implements PrivilegedAction
{

    public Object run()
    {
        // Returns null when the property is not set, as System.getProperty does.
        return System.getProperty(decode(""));
    }

    /**
     * Same scheme as the other decode helpers: each character is XORed with a value picked by its
     * index modulo 5, but with this class's own five values.
     */
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        int j = 0;
        boolean flag;
        if(i <= 1)
            flag = false;
        else
            flag = true;
        while(true)
        {
            if(flag)
            {
                if(j >= i)
                    return new String(ac);
                flag = false;
                continue;
            }
            char ac1[] = ac;
            int k = j;
            while(true)
            {
                char c = ac1[k];
                char c1;
                switch(j % 5)
                {
                default:
                    c1 = '0';
                    break;

                case 0: // '\0'
                    c1 = '/';
                    break;

                case 1: // '\001'
                    c1 = '3';
                    break;

                case 2: // '\002'
                    c1 = '\r';
                    break;

                case 3: // '\003'
                    c1 = '@';
                    break;
                }
                ac1[k] = (char)(c ^ c1);
                j++;
                if(i != 0)
                {
                    flag = true;
                    break;
                }
                ac1 = ac;
                k = i;
            }
        }
    }

    PropertyReader()
    {
    }
}
