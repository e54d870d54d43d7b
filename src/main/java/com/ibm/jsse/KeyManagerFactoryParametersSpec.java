package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/** A KeyManagerFactoryParameters class that gets passed to the
  * KeyManagerFactory as a way of specifying the
  * KeyStore, its password and the JCE Provider name
  * used to create KeyManagers.
  */

  
public final class KeyManagerFactoryParametersSpec
        implements ManagerFactoryParameters
{

   /** JCE Provider name for the keystore */
   String jceProvider;

   /** KeyManager KeyStore password */
   char [] password;

   /** KeyManager KeyStore to use */
   KeyStore keyStore;



   /** Gets the JCE Provider name for the keystore */
   public String getKeyManagerJCEProvider() { 
      return jceProvider; 
   }



   /* Gets the keymanager KeyStore */
   public KeyStore getKeyManagerKS() { 
      return keyStore; 
   }



   /* Gets the keymanager KeyStore password */
   public char[] getKeyManagerPWD() { 
      return password; 
   }



   /** Creates a ManagerFactoryParameters object with the specified KeyStore,
     * a password for integrity checking of the KeyStore, and the name of
     * a JCE Provider for the KeyStore.
	 * @throws IllegalArgumentException if jceProvider is not the supported provider name
     */
   public KeyManagerFactoryParametersSpec(KeyStore keyStore, char[] password,
                                          String jceProvider)
   {
	  
      //Set state
      this.jceProvider = jceProvider;
      this.keyStore = keyStore;
      this.password = password;
      if (!this.jceProvider.equals(decode("")))
		throw new IllegalArgumentException(jceProvider + decode(""));
   }
	private static String decode(String s) {
		String v = "";
	    char enc_value[] = s.toCharArray();
	    boolean first = true;
	    for (int i = 0; first || i < enc_value.length; i++, first = false)
	           switch (i % 5) {
	              case 3: // '\003'
	                  enc_value[i] ^= 107;
	                  break;
	              case 2: // '\002'
	                  enc_value[i] ^= 74;
	                  break;
	              case 1: // '\001'
	                  enc_value[i] ^= 46;
	                  break;
	              case 0: // '\0'
	                  enc_value[i] ^= 86;
	                  break;
	              default: 
	            	  enc_value[i] ^= 49;
	           }

	     v = new String(enc_value);
	     return v;
	}

}
