/*
 * Finds the class that implements a named algorithm for a service among the installed security
 * providers, creates an instance, and returns it paired with the provider that supplied it.
 * getImpl and getImplByProvider either use one given provider or scan Security.getProviders() in
 * preference order, calling getImplClass on each. getImplClass resolves a class name from the
 * provider's properties, first directly and then through a mapped name, and loads it with the
 * provider's class loader. createEngine checks that class against two candidate base classes with
 * isAssignable, then either instantiates it or builds one of three adapters.
 */
package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class ProviderImplFinder {

    /**
     * Every member is static, so the private constructor stops anyone creating instances.
     */
    private ProviderImplFinder() {}

    /**
     * Tries an exact getProperty first, then scans all keys comparing case-insensitively. It
     * returns the value of the first matching key in enumeration order, or null when nothing
     * matches.
     */
    private static String lookupProperty(String propertyName, Provider provider) {
        String propertyValue = provider.getProperty(propertyName);
        if (propertyValue != null) {
            return propertyValue;
        } else {
            Enumeration e = provider.keys();
            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                if (propertyName.equalsIgnoreCase(key)) {
                    return provider.getProperty(key);
                }
            }
        }
        return null;
    }

    /**
     * Builds a property name from the decryptString result, the service name and the algorithm.
     * The value returned is the mapped name that getImplClass substitutes for the algorithm in its
     * second lookup.
     */
    private static String lookupServiceProperty(String algorithm,
		      String serviceName, Provider provider) {
	String propertyName = decryptString("") + serviceName + "" +
	    algorithm;
        return lookupProperty(propertyName, provider);
    }

    /**
     *  Returns a Class object for the specified algorithm
     */
    private static Class getImplClass(String algorithm,
				      String serviceName,
				      Provider provider)
	throws NoSuchAlgorithmException
    {
    	  Class implementation;
	  String className;
	  // The direct key joins the service name and the algorithm name.
	  String propertyName = serviceName + "" + algorithm;

	  className = lookupProperty(propertyName, provider);

	  // If the direct lookup fails, the mapped name replaces the algorithm in the key. When there
	  // is no mapping, or the mapped key also has no value, NoSuchAlgorithmException is thrown, so
	  // className is non-null past this block.
	  if (className == null) {
	     String mapedName = lookupServiceProperty(algorithm,serviceName, provider);
	     if (mapedName != null)
	     	propertyName= serviceName + "" + mapedName;
	     if ((mapedName == null)  ||
		 ((className = lookupProperty(propertyName, provider)) == null))
		throw new NoSuchAlgorithmException(
			decryptString("")
			+ algorithm);
	  }

        try {
	    // The class is resolved through the loader that loaded the provider. A null loader means
	    // the bootstrap loader, so Class.forName is used instead, resolving through this class's
	    // own loader.
	    ClassLoader classLoader = provider.getClass().getClassLoader();
            if (classLoader == null) {
		implementation = Class.forName(className);
            } else
		implementation = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            	// Class-not-found and security failures both become NoSuchAlgorithmException, so
            	// the provider scans in getImpl and getImplByProvider treat them like a missing
            	// algorithm and try the next provider.
            	throw new NoSuchAlgorithmException(
			decryptString("")
			+ className
			+ decryptString("")
			+ serviceName
			+ decryptString("")
			+ e.getMessage());
	} catch (SecurityException e) {
            	throw new NoSuchAlgorithmException(
			decryptString("")
			+ className
			+ decryptString("")
			+ serviceName
			+ decryptString("")
			+ e.getMessage());
        }
      return implementation;
    }



    /** Returns SPI object for the provider.
    * @param algorithm algorithm name
    * @param serviceName service name
    * @param provider provider
    * @param ourImplClass implementation class found for the provider
    * @return A paired array of 2 objects  [spi, provider].
    */
    private static Object[] createEngine(String algorithm,
                                         String serviceName,
                                         Provider provider,
                                         Class  ourImplClass)
        throws NoSuchAlgorithmException
    {
	Object[] myReturnPair = null;
	Class newImplClass=null;
	Class argClass=null;
	ClassNotFoundException cnf=null;
	ClassNotFoundException cnf2=null;
	try {
	// Two candidate base class names are derived from the service name. Each lookup failure is
	// kept so that, if both fail, the thrown message carries both causes.
	argClass = Class.forName(decryptString("") + serviceName +
		 decryptString(""));
	}
	catch (ClassNotFoundException e) {
		cnf = e;
	}

	try {
	newImplClass = Class.forName(decryptString("") + serviceName +
				decryptString(""));
	}
	catch (ClassNotFoundException e2) {
		cnf2 = e2;
	}

	// Continuing needs only one of the two classes; isAssignable returns false for a null class,
	// so the missing one never matches.
	if ((argClass == null) && (newImplClass == null)) {
		throw new NoSuchAlgorithmException (  cnf.getMessage() +
			decryptString("") + cnf2.getMessage());
	}


	//Is our implClass a subclass of SPI?

	boolean newSPI = isAssignable(ourImplClass,newImplClass) ;

	// The implementation must be the class itself or a subclass of one of the candidates. Only the
	// superclass chain is checked, not interfaces.
	if (isAssignable(ourImplClass,argClass) || (newSPI == true)
	) {
		//valid SPI class
	}
	else  {
		throw new NoSuchAlgorithmException(
		decryptString("")
		+ ourImplClass.getName()
		+ decryptString("")
		+ serviceName
		+  decryptString("")
		+  serviceName);
	}

	try {
		Object ourImpl=null;
		// If the class matches only argClass, the service name picks one of three adapters built
		// from the algorithm and provider; ourImplClass itself is not instantiated. An unmatched
		// service name throws IllegalStateException, which the catches below do not convert.
		if (newSPI == false) {
			if (serviceName.equals(decryptString(""))) {
			    ourImpl =   new SpiAdapterPrimary(algorithm, provider);
			} else if (serviceName.equals(decryptString("")))
			{
			    ourImpl =  new SpiAdapterSecondary(algorithm, provider);
			} else if (serviceName.equals(decryptString("")))
			{
			    ourImpl =  new SpiAdapterTertiary(algorithm, provider);
			} else {
			    throw new IllegalStateException (
		    		decryptString("")
				+ ourImplClass.getName()
				+  decryptString("")
				+ serviceName);
			}
		}
		else {
			// newInstance needs an accessible no-argument constructor; its failures are mapped to
			// NoSuchAlgorithmException below.
			ourImpl = ourImplClass.newInstance();
      		}
		// Slot 0 holds the SPI object and slot 1 the provider, as callers expect.
		myReturnPair = new Object [2];
		myReturnPair[0] = ourImpl;
		myReturnPair[1] = provider;
	}catch (InstantiationException e) {
		throw new NoSuchAlgorithmException(
			decryptString("")
			+ ourImplClass.getName()
			+ decryptString("")
			+ serviceName
			+  decryptString("")
			+ e.getMessage());
	}catch (IllegalAccessException e) {
		throw new NoSuchAlgorithmException(
			decryptString("")
			+ ourImplClass.getName()
			+ decryptString("")
			+ serviceName
			+  decryptString("")
			+ e.getMessage());
	}
	return myReturnPair;
    }

    /** Returns an impl for specified algorithm.
    *  @param algorithm algorithm name
    *  @param serviceName service name
    *  @param providerName provider name (optional)
    */
    static Object[] getImpl(String algorithm,
			    String serviceName,
			    String providerName)
                        throws NoSuchAlgorithmException, NoSuchProviderException {
	        Provider[] providers = null;
		Provider provider = null;
		boolean foundImpl =false;
		Class implClass=null;
		// With a provider name, an unknown name raises NoSuchProviderException and getImplClass
		// failures propagate unchanged, with no fallback to other providers.
		if (providerName != null) {
		    provider = Security.getProvider(providerName);
		    if (provider == null)
			throw new NoSuchProviderException(
			decryptString("") + providerName);

                        implClass = getImplClass(algorithm, serviceName, provider);
		}
		else {
		    providers = Security.getProviders();
		    // The first provider whose getImplClass succeeds wins, and the foundImpl test ends the
		    // loop there. Per-provider failures are discarded, and an empty provider array leads
		    // straight to the exception below.
		    for (int i = 0; (i<providers.length) && (foundImpl == false); i++) {
			    try {
				implClass = getImplClass(algorithm,
					     serviceName, providers[i]);

				foundImpl=true;
				provider = providers[i];
			    } catch (NoSuchAlgorithmException nsae) {
				// throw away the exception
			   }
		     }
		     if (foundImpl == false) {
			 //did not find any provider
			 throw new NoSuchAlgorithmException(
			 decryptString("")
			 + algorithm
			 + decryptString(""));
		     }
		}
	    //  class cannot be null if we get here.
	    return createEngine(algorithm, serviceName, provider, implClass);
    }

    /** Returns an impl for specified algorithm.
    *  @param algorithm algorithm name
    *  @param serviceName service name
    *  @param provider provider instance (optional)
    */
    static Object[] getImplByProvider(String algorithm,
			    String serviceName,
			    Provider provider)
			throws NoSuchAlgorithmException
    {
	        Provider[] providers = null;
		boolean foundImpl = false;
		Class	implClass = null;
		// Works like getImpl but takes a Provider object, so it never raises
		// NoSuchProviderException. A null provider means search every installed provider.
		if (provider != null) {
		    implClass = getImplClass(algorithm, serviceName, provider);
		}
		else {
		    providers = Security.getProviders();
		    for (int i = 0; (i<providers.length) && (foundImpl == false); i++) {
			    try {
				implClass = getImplClass(algorithm,
					     serviceName, providers[i]);
				foundImpl=true;
				// The parameter is reassigned so that createEngine receives the provider that
				// actually matched.
				provider = providers[i];
			    } catch (NoSuchAlgorithmException nsae) {
				// throw away the exception
			   }
		     }
		     if (foundImpl == false) {
			 //did not find any provider
			 throw new NoSuchAlgorithmException(
			 decryptString("")
			 + algorithm
			 + decryptString(""));
		    }
		}
		return createEngine(algorithm, serviceName, provider, implClass);
    }

    /**
     * Walks type's superclass chain comparing each class with target by equals. The result is true
     * when target is type or one of its superclasses. The walk ends when getSuperclass returns
     * null after Object, and a null argument gives false at once.
     */
    private static boolean isAssignable (Class type,Class target)  {
		boolean result = false;
		boolean keepGoing = true;

		if (type == null || target == null) {
			return result;
		} else {
			do {
				if (type.equals(target)) {
					result = true;
					keepGoing = false;
				} else {
					type = type.getSuperclass();
					if (type == null) {
						keepGoing = false;
					}
				}
			} while (keepGoing == true);
		}
		return result;
    }

    /**
     * Copies dst.length elements from the start of src and returns dst. src must be at least as
     * long as dst, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static Object[] copyArray(Object[] src, Object[] dst) {
	for (int i = 0; i < dst.length; i++) {
		dst[i] = src[i];
	}
	return dst;
    }

    /**
     * XORs each character of a copy of the input with a key that depends on its position. Because
     * XOR is its own inverse, applying the routine twice gives back the input.
     */
    private static String decryptString(String encryptedString)  {
	char decryptedChars[];
        int index, len, encodedKey;
        char key;
        char encodedChars[] = encryptedString.toCharArray();

        len = encodedChars.length;
        index = 0;
        do {
            key =  encodedChars[index];

	// Generate decryption key.
	    switch (index % 5) {
	        case 0:
		    encodedKey = 0x0046;
		    break;
	        case 1:
		    encodedKey = 0x0001;
		    break;
	        case 2:
		    encodedKey = 0x006E;
		    break;
	        case 3:
		    encodedKey = 0x006F;
		    break;
	        default:
		    encodedKey = 0x0056;
		    break;
	    }

	// Decrypt char.
	    encodedChars[index]  = (char) (key ^ encodedKey);
            index++;
        } while (index < len);
        decryptedChars = encodedChars;
        return new String(decryptedChars);
    }
}
