package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager
    implements X509KeyManager
{

    KeyStoreKeyManager(KeyStore keystore, char ac[])
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        keyStore = keystore;
        password = ac;
        sslStore = new com.ibm.sslite.KeyStoreProvider();
        try
        {
            String s;
            com.ibm.sslite.CertificateNode acertificatenode[];
            int j;
            if(debugEnabled)
            {
                Enumeration enumeration = keystore.aliases();
                do
                {
                    if(!enumeration.hasMoreElements())
                        break;
                    String s1 = (String)enumeration.nextElement();
                    if(keystore.isKeyEntry(s1))
                        try
                        {
                            Certificate acertificate[] = keystore.getCertificateChain(s1);
                            java.security.cert.Certificate certificate = null;
                            CertificateFactory certificatefactory = CertificateFactory.getInstance(decode(""), decode(""));
                            System.out.println(decode(""));
                            for(int k = 0; k < acertificate.length; k++)
                            {
                                certificate = certificatefactory.generateCertificate(new ByteArrayInputStream(acertificate[k].getEncoded()));
                                System.out.println((new StringBuffer()).append(decode("")).append(k).append(decode("")).append(certificate).toString());
                            }

                        }
                        catch(Exception exception)
                        {
                            System.out.println((new StringBuffer()).append(decode("")).append(exception).toString());
                        }
                } while(true);
            }
            if(ac == null)
                s = "";
            else
                s = new String(ac);
            sslStore.load(keystore, s);
            acertificatenode = sslStore.getEntries(-1);
            for(j = 0; j < acertificatenode.length; j++)
            {
                if((sslStore.getFlags(acertificatenode[j]) & 4) == 0)
                    sslStore.setFlags(acertificatenode[j], 0);
            }

        }
        catch(com.ibm.sslite.KeyLoadException keyloadexception)
        {
            if(keyloadexception.reason == 3)
                throw new UnrecoverableKeyException();
            if(keyloadexception.reason == 23)
                throw new NoSuchAlgorithmException();
            if(keyloadexception.reason == 4)
                throw new UnrecoverableKeyException();
            else
                throw new KeyStoreException();
        }
    }

    KeyStoreKeyManager(KeyStore keystore, char ac[], String s)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        keyStore = keystore;
        password = ac;
        sslStore = new com.ibm.sslite.KeyStoreProvider();
        try
        {
            String s1;
            com.ibm.sslite.CertificateNode acertificatenode[];
            int j;
            if(ac == null)
                s1 = "";
            else
                s1 = new String(ac);
            sslStore.open(keystore, s1, s);
            acertificatenode = sslStore.getEntries(-1);
            for(j = 0; j < acertificatenode.length; j++)
            {
                if((sslStore.getFlags(acertificatenode[j]) & 4) == 0)
                    sslStore.setFlags(acertificatenode[j], 0);
            }

        }
        catch(com.ibm.sslite.KeyLoadException keyloadexception)
        {
            if(keyloadexception.reason == 3)
                throw new UnrecoverableKeyException();
            if(keyloadexception.reason == 23)
                throw new NoSuchAlgorithmException();
            if(keyloadexception.reason == 4)
                throw new UnrecoverableKeyException();
            else
                throw new KeyStoreException();
        }
    }

    private String[] findAliases(String s, Principal aprincipal[], boolean flag)
    {
        int i = aprincipal == null ? 0 : aprincipal.length;
        HashMap hashmap = new HashMap();
        try
        {
            Enumeration enumeration = keyStore.aliases();
            aliasLoop:
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                String s1 = (String)enumeration.nextElement();
                if(keyStore.isKeyEntry(s1))
                {
                    Certificate acertificate[] = keyStore.getCertificateChain(s1);
                    if(acertificate != null && acertificate.length != 0 && (acertificate[0] instanceof X509Certificate) && s.equals(((X509Certificate)acertificate[0]).getPublicKey().getAlgorithm()))
                        if(i == 0)
                        {
                            hashmap.put(s1, s1);
                        } else
                        {
                            int k = 0;
                            do
                            {
                                if(k >= acertificate.length || !(acertificate[k] instanceof X509Certificate))
                                    break;
                                java.security.Principal principal1;
                                if(System.getProperty(decode("")).compareTo(decode("")) >= 0)
                                    if(aprincipal[0] instanceof X500Principal)
                                        principal1 = CertificatePrincipals.getIssuer(acertificate[k]);
                                    else
                                        principal1 = ((X509Certificate)acertificate[k]).getIssuerDN();
                                else
                                    principal1 = ((X509Certificate)acertificate[k]).getIssuerDN();
                                int j = 0;
                                do
                                {
                                    if(principal1.getName().equals(aprincipal[j].getName()))
                                    {
                                        hashmap.put(s1, s1);
                                        continue aliasLoop;
                                    }
                                    j++;
                                } while(j < i);
                                k++;
                            } while(true);
                        }
                }
            } while(true);
        }
        catch(Exception exception) { }
        return (String[])hashmap.values().toArray(new String[hashmap.size()]);
    }

    public String[] getClientAliases(String s, Principal aprincipal[])
    {
        return findAliases(s, aprincipal, false);
    }

    public String chooseClientAlias(String as[], Principal aprincipal[], Socket socket)
    {
        if(as == null)
            return null;
        for(int i = 0; i < as.length; i++)
        {
            String as1[] = getClientAliases(as[i], aprincipal);
            if(as1 != null && as1.length > 0)
                return as1[0];
        }

        return null;
    }

    public String[] getServerAliases(String s, Principal aprincipal[])
    {
        if(s == null)
            return null;
        else
            return findAliases(s, aprincipal, true);
    }

    public String chooseServerAlias(String s, Principal aprincipal[], Socket socket)
    {
        if(s == null)
            return null;
        String as[] = getServerAliases(s, aprincipal);
        if(as != null && as.length > 0)
            return as[0];
        else
            return null;
    }

    public X509Certificate[] getCertificateChain(String s)
    {
        if(s == null)
            return null;
        try
        {
            if(!keyStore.isKeyEntry(s))
                return null;
            Certificate acertificate[] = keyStore.getCertificateChain(s);
            if(acertificate == null || acertificate.length <= 0 || !(acertificate[0] instanceof X509Certificate))
                return null;
            if(!(acertificate instanceof X509Certificate[]))
            {
                System.arraycopy(acertificate, 0, acertificate = new X509Certificate[acertificate.length], 0, acertificate.length);
            }
            return (X509Certificate[])acertificate;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public PrivateKey getPrivateKey(String s)
    {
        if(s == null)
            return null;
        try
        {
            return (PrivateKey)keyStore.getKey(s, password);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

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
                    c1 = 'z';
                    break;

                case 0: // '\0'
                    c1 = '4';
                    break;

                case 1: // '\001'
                    c1 = '4';
                    break;

                case 2: // '\002'
                    c1 = 'a';
                    break;

                case 3: // '\003'
                    c1 = '\027';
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

    private KeyStore keyStore;
    private char password[];
    com.ibm.sslite.KeyStoreProvider sslStore;
    private static boolean debugEnabled = false;

    static 
    {
        String s = (String)AccessController.doPrivileged(new VendorPropertyReader());
        if(s != null)
            debugEnabled = s.equalsIgnoreCase(decode(""));
    }
}
