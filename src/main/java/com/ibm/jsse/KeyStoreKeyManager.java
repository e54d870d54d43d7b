/*
 * Adapts a java.security.KeyStore to the X509KeyManager interface, so a TLS engine can ask which
 * key aliases fit a key type and a set of trusted issuers, then fetch each alias's certificate
 * chain and private key. Both constructors also load the same store into a
 * com.ibm.sslite.KeyStoreProvider, normalise the flags of its entries, and turn its
 * KeyLoadException reasons into the standard checked key-store exceptions. Alias lookups, chains
 * and keys are all read straight from the wrapped KeyStore, using the password kept from
 * construction. The choose methods call the get methods, which share one private filter.
 */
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

    /**
     * Keeps the caller's KeyStore and password array by reference, so later changes to that array
     * change what getPrivateKey uses. It then loads the store into the sslite provider with
     * load(keystore, password).
     */
    KeyStoreKeyManager(KeyStore keystore, char storePassword[])
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        keyStore = keystore;
        password = storePassword;
        sslStore = new com.ibm.sslite.KeyStoreProvider();
        try
        {
            String passwordText;
            com.ibm.sslite.CertificateNode entries[];
            int j;
            // Only when debugEnabled is set: prints every certificate of every key entry's chain.
            // A failure on one alias is printed and the loop goes on to the next alias.
            if(debugEnabled)
            {
                Enumeration enumeration = keystore.aliases();
                do
                {
                    if(!enumeration.hasMoreElements())
                        break;
                    String alias = (String)enumeration.nextElement();
                    if(keystore.isKeyEntry(alias))
                        try
                        {
                            Certificate chain[] = keystore.getCertificateChain(alias);
                            java.security.cert.Certificate certificate = null;
                            CertificateFactory certificatefactory = CertificateFactory.getInstance(decode(""), decode(""));
                            System.out.println(decode(""));
                            for(int k = 0; k < chain.length; k++)
                            {
                                // Each certificate is parsed again by the factory from its encoded
                                // bytes, and the parsed object is what gets printed.
                                certificate = certificatefactory.generateCertificate(new ByteArrayInputStream(chain[k].getEncoded()));
                                System.out.println((new StringBuffer()).append(decode("")).append(k).append(decode("")).append(certificate).toString());
                            }

                        }
                        catch(Exception exception)
                        {
                            System.out.println((new StringBuffer()).append(decode("")).append(exception).toString());
                        }
                } while(true);
            }
            // The sslite provider takes the password as a String, so a null array is passed as ""
            // instead of failing on new String(null).
            if(storePassword == null)
                passwordText = "";
            else
                passwordText = new String(storePassword);
            sslStore.load(keystore, passwordText);
            entries = sslStore.getEntries(-1);
            // Every entry whose flags have bit value 4 clear has its flags reset to 0. Entries
            // with that bit set keep all their flags.
            for(j = 0; j < entries.length; j++)
            {
                if((sslStore.getFlags(entries[j]) & 4) == 0)
                    sslStore.setFlags(entries[j], 0);
            }

        }
        catch(com.ibm.sslite.KeyLoadException keyloadexception)
        {
            // Maps the provider's numeric reason to a standard exception: 3 and 4 give
            // UnrecoverableKeyException, 23 gives NoSuchAlgorithmException, and any other reason
            // gives KeyStoreException. The original exception is not attached as a cause.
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

    /**
     * Same as the two-argument constructor, but it skips the debug dump and opens the store
     * through sslStore.open with the named JCE provider.
     */
    KeyStoreKeyManager(KeyStore keystore, char storePassword[], String jceProvider)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        keyStore = keystore;
        password = storePassword;
        sslStore = new com.ibm.sslite.KeyStoreProvider();
        try
        {
            String passwordText;
            com.ibm.sslite.CertificateNode entries[];
            int j;
            if(storePassword == null)
                passwordText = "";
            else
                passwordText = new String(storePassword);
            sslStore.open(keystore, passwordText, jceProvider);
            entries = sslStore.getEntries(-1);
            for(j = 0; j < entries.length; j++)
            {
                if((sslStore.getFlags(entries[j]) & 4) == 0)
                    sslStore.setFlags(entries[j], 0);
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

    /**
     * Collects the aliases of key entries whose leaf certificate is X.509 and whose public key
     * algorithm equals keyType. If issuers are given, at least one certificate in the chain must
     * also have an issuer name equal to one of them. The server flag does not change the result.
     */
    private String[] findAliases(String keyType, Principal issuers[], boolean server)
    {
        // A null or empty issuers array makes issuerCount 0, which accepts every alias whose key
        // type matches.
        int issuerCount = issuers == null ? 0 : issuers.length;
        // Each alias is used as both key and value, so an alias is stored at most once. Results
        // come back in HashMap order, not in the key store's order.
        HashMap matches = new HashMap();
        try
        {
            Enumeration enumeration = keyStore.aliases();
            aliasLoop:
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                String alias = (String)enumeration.nextElement();
                if(keyStore.isKeyEntry(alias))
                {
                    Certificate chain[] = keyStore.getCertificateChain(alias);
                    // The key type is tested only against chain[0]. For example, a keyType of
                    // "RSA" matches a leaf whose getPublicKey().getAlgorithm() returns "RSA".
                    if(chain != null && chain.length != 0 && (chain[0] instanceof X509Certificate) && keyType.equals(((X509Certificate)chain[0]).getPublicKey().getAlgorithm()))
                        if(issuerCount == 0)
                        {
                            matches.put(alias, alias);
                        } else
                        {
                            int k = 0;
                            do
                            {
                                // Walks the chain from the leaf upward and stops at its end or at
                                // the first certificate that is not X.509.
                                if(k >= chain.length || !(chain[k] instanceof X509Certificate))
                                    break;
                                java.security.Principal issuer;
                                // A system property is compared with a fixed string by
                                // String.compareTo. Only when it sorts at or after that string,
                                // and the first requested issuer is an X500Principal, is the
                                // issuer taken from CertificatePrincipals. Otherwise getIssuerDN
                                // is used.
                                if(System.getProperty(decode("")).compareTo(decode("")) >= 0)
                                    if(issuers[0] instanceof X500Principal)
                                        issuer = CertificatePrincipals.getIssuer(chain[k]);
                                    else
                                        issuer = ((X509Certificate)chain[k]).getIssuerDN();
                                else
                                    issuer = ((X509Certificate)chain[k]).getIssuerDN();
                                int j = 0;
                                do
                                {
                                    // Issuers are matched by exact getName() string equality. On
                                    // the first hit the alias is recorded and the scan jumps
                                    // straight to the next alias.
                                    if(issuer.getName().equals(issuers[j].getName()))
                                    {
                                        matches.put(alias, alias);
                                        continue aliasLoop;
                                    }
                                    j++;
                                } while(j < issuerCount);
                                k++;
                            } while(true);
                        }
                }
            } while(true);
        }
        catch(Exception exception) { }
        // Any exception in the scan ends it quietly, and the aliases matched so far are returned.
        // With no matches the result is an empty array, never null.
        return (String[])matches.values().toArray(new String[matches.size()]);
    }

    public String[] getClientAliases(String keyType, Principal issuers[])
    {
        return findAliases(keyType, issuers, false);
    }

    /**
     * Tries the key types in the order given and returns the first alias found for the earliest
     * type that has any. Because of the HashMap ordering, "first" is not tied to key-store order.
     * The socket is not consulted.
     */
    public String chooseClientAlias(String keyTypes[], Principal issuers[], Socket socket)
    {
        if(keyTypes == null)
            return null;
        for(int i = 0; i < keyTypes.length; i++)
        {
            String aliases[] = getClientAliases(keyTypes[i], issuers);
            if(aliases != null && aliases.length > 0)
                return aliases[0];
        }

        return null;
    }

    public String[] getServerAliases(String keyType, Principal issuers[])
    {
        // A null key type gives null here, while getClientAliases passes it straight on to
        // findAliases.
        if(keyType == null)
            return null;
        else
            return findAliases(keyType, issuers, true);
    }

    /**
     * Returns the first element of getServerAliases, or null when there is none. The socket is not
     * consulted.
     */
    public String chooseServerAlias(String keyType, Principal issuers[], Socket socket)
    {
        if(keyType == null)
            return null;
        String aliases[] = getServerAliases(keyType, issuers);
        if(aliases != null && aliases.length > 0)
            return aliases[0];
        else
            return null;
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        if(alias == null)
            return null;
        try
        {
            if(!keyStore.isKeyEntry(alias))
                return null;
            Certificate chain[] = keyStore.getCertificateChain(alias);
            if(chain == null || chain.length <= 0 || !(chain[0] instanceof X509Certificate))
                return null;
            // If the store returned a plain Certificate[], the elements are copied into a new
            // X509Certificate[]. A non-X.509 certificate further down the chain makes the copy
            // throw ArrayStoreException, which the catch turns into null.
            if(!(chain instanceof X509Certificate[]))
            {
                System.arraycopy(chain, 0, chain = new X509Certificate[chain.length], 0, chain.length);
            }
            return (X509Certificate[])chain;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public PrivateKey getPrivateKey(String alias)
    {
        if(alias == null)
            return null;
        try
        {
            // The store password is used as the key password. A wrong password, a missing alias,
            // or a key that is not a PrivateKey (ClassCastException) all give null.
            return (PrivateKey)keyStore.getKey(alias, password);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Works on a copy of the string's characters and XORs each one with a value chosen by its
     * index modulo 5. Applying it twice gives back the input.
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

    /**
     * The wrapped store that backs every alias, chain and key lookup made after construction.
     */
    private KeyStore keyStore;
    private char password[];
    /**
     * Package-visible provider that the constructors fill. The methods shown here never read it
     * again.
     */
    com.ibm.sslite.KeyStoreProvider sslStore;
    /**
     * Its declaration comes before the static block, so the false default is set first and the
     * block below may then replace it.
     */
    private static boolean debugEnabled = false;

    /**
     * Reads a vendor debug property under doPrivileged through VendorPropertyReader. Debugging
     * turns on only when its value equals a fixed word, compared ignoring case. A missing property
     * leaves it off.
     */
    static 
    {
        String debugProp = (String)AccessController.doPrivileged(new VendorPropertyReader());
        if(debugProp != null)
            debugEnabled = debugProp.equalsIgnoreCase(decode(""));
    }
}
