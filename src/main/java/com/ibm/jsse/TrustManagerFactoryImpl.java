/*
 * Supplies a single X509TrustManager, a KeyStoreTrustManager built from the key store handed to
 * engineInit or, when that is null, from a store located and loaded by loadKeyStore. Location,
 * type and password come from a map that KeyStorePropertyAction fills inside a privileged block,
 * and file checks, URL path conversion and stream opening also run through
 * AccessController.doPrivileged. A static initializer reads a property once to set the debug flag,
 * which only controls console output.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManagerFactory that builds its trust manager from a key store.
 */
public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi {
   	private X509TrustManager trustManager;
  	private static boolean debug;

	static
	{
		// Runs once per class load; debug stays false when the property is absent.
		String debugProp = (String)AccessController.doPrivileged(new PropertyReader());
		if (debugProp != null)
			debug = debugProp.equalsIgnoreCase(decodeString(""));
	}

  	protected void engineInit(KeyStore keystore) throws KeyStoreException
  	{
    	// A null key store means the store must be found through the properties; any failure there
    	// is printed in debug mode and rethrown as a RuntimeException carrying only the message.
    	if(keystore == null)
    		try {
    			keystore = loadKeyStore();
    		} catch(Exception e) {
    			if(debug)
    				System.out.println(decodeString("") + e.getMessage());
    			throw new RuntimeException(e.getMessage());
    		}
    	  trustManager = new KeyStoreTrustManager(keystore);
  	}

  	protected void engineInit(ManagerFactoryParameters managerfactoryparameters) throws InvalidAlgorithmParameterException
  	{
    	// Parameter-based initialization is not offered; this overload always throws.
    	throw new InvalidAlgorithmParameterException(decodeString(""));
  	}

  	protected TrustManager[] engineGetTrustManagers()
  	{
    	// Returns a new one-element array each time; its element is null if engineInit(KeyStore)
    	// has not run.
    	return (new TrustManager[] {
      		trustManager
    	});
  	}

  	static boolean fileExists(File file)
  	{
    	return ((Boolean)AccessController.doPrivileged(new FileExistsAction(file))).booleanValue();
  	}

  	static String getFileUrlPath(File file) throws Exception
  	{
    	return (String)AccessController.doPrivileged(new FileUrlPathAction(file));
  	}

  	static InputStream openUrlStream(URL url) throws Exception
  	{
    	return (InputStream)AccessController.doPrivileged(new UrlOpenAction(url));
  	}

  	static KeyStore loadKeyStore() throws Exception
  	{
    	String storePath = null;
    	InputStream inputstream = null;
    	KeyStore keystore = null;
    	HashMap properties = new HashMap();
    	String separator = File.separator;
    	AccessController.doPrivileged(new KeyStorePropertyAction(properties));
    	storePath = (String)properties.get(decodeString(""));
    	// An empty path makes it try two candidate files under a base directory from the map,
    	// taking the first that exists and throwing when neither does.
    	if(storePath.length() == 0)
    	{
      		String baseDir = (String)properties.get(decodeString(""));
      		File file = new File(baseDir + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
      		if(fileExists(file))
      		{
				storePath = file.getPath();
      		} else
      		{
				File fallbackFile = new File(baseDir + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
				if(fileExists(fallbackFile))
				{
	  				storePath = fallbackFile.getPath();
				} else
				{
	  				throw new Exception(decodeString("") + fallbackFile);
				}
      		}
    	}
    	URL url;
    	try
    	{
      		// The path is tried as a URL first; only a MalformedURLException makes it fall back to
      		// a local file, turned into a URL by prefixing the file's URL path.
      		url = new URL(storePath);
    	}
    	catch(MalformedURLException malformedurlexception)
    	{
      		File storeFile = new File(storePath);
      		if(fileExists(storeFile))
      		{
				url = new URL(decodeString("") + getFileUrlPath(storeFile));
      		} else
      		{
				throw new Exception(decodeString("") + storeFile);
      		}
    	}
    	inputstream = openUrlStream(url);
    	try
    	{
      		String storeType = (String)properties.get(decodeString(""));
      		if(debug)
      		{
        		System.out.println(decodeString("") + storePath);
        		System.out.println(decodeString("") + storeType);
      		}
      		// With an empty store type nothing is loaded and the method returns null; with a type
      		// set, an empty password is passed to load as a null char array.
      		if(storeType.length() != 0)
      		{
        		if(debug)
					System.out.println(decodeString(""));
        		keystore = KeyStore.getInstance(storeType);
        		char passwordChars[] = null;
        		String password = (String)properties.get(decodeString(""));
        		if(password.length() != 0)
					passwordChars = password.toCharArray();
        		keystore.load(inputstream, passwordChars);
        		// wipe the password copy
        		if(passwordChars != null)
					for(int i = 0; i < passwordChars.length; i++)
	  					passwordChars[i] = 0;
      		}
    	}
    	finally
    	{
      		// The finally block closes the stream whether loading succeeded or threw.
      		if(inputstream != null)
        		inputstream.close();
    	}
    	return keystore;
  	}
  	
    // XORs every character with a repeating five-value key
    private static String decodeString(String asciihex){
		char [] chars = asciihex.toCharArray();
		int len = chars.length;
		int i = 0;
		// Same single-pass XOR as in the socket class, but with its own five key values chosen by
		// index modulo 5.
		boolean checkEnd = len > 1;
		while(true){
			if (checkEnd){
				if (i >= len)
					return new String(chars);
				checkEnd = false;
				continue;
			}
			char [] target = chars;
			int pos = i;
			while(true){
				char ch = target[pos];
				int key;
				switch (i%5){
					case 0: 
						key = 45; break;
					case 1: 
						key = 90; break;
					case 2: 
						key = 82; break;
					case 3: 
						key = 35; break;
					default: 
						key = 48; break;
				}
				target[pos] = (char) (ch ^ key);
				i++;
				if (len != 0){
					checkEnd = true;
					break;
				}
				target = chars;
				pos = len;
			}
		}
	}
}
