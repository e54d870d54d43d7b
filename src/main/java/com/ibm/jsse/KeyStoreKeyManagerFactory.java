package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager factory backed by a key store.
 */
public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {
	private X509KeyManager keyManager;
	private static boolean debug = false;
	private char[] password = null;
	static {
		/* Obtain the system property indicating debugging mode. */

		String debugProp = (String) AccessController.doPrivileged(new PropertyReader());

		if (debugProp != null)
			debug = debugProp.equalsIgnoreCase(decodeString(""));
	}
	/*
	 * engineInit-- Initializes the key manager from the given key store and
	 * password; a null key store loads the default one.
	 */
	protected void engineInit(KeyStore ks, char[] aPassword)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		initKeyManager(ks, aPassword, null);
	}
	/**
	 * Using custom factory parameters, receive a KeyStore and create an X509
	 * key manager.
	 */
	protected void engineInit(ManagerFactoryParameters spec)
		throws InvalidAlgorithmParameterException {
		KeyStore ks = null;
		char[] aPassword = null;
		String jceProvider = null;

		if (spec == null) {
			throw new InvalidAlgorithmParameterException(decodeString("")); // Required key parm.
		} else if (spec instanceof KeyManagerFactoryParametersSpec) {
			jceProvider = ((KeyManagerFactoryParametersSpec) spec).getKeyManagerJCEProvider();
			ks = ((KeyManagerFactoryParametersSpec) spec).getKeyManagerKS();
			aPassword = ((KeyManagerFactoryParametersSpec) spec).getKeyManagerPWD();
			try {
				initKeyManager(ks, aPassword, jceProvider);
			} catch (Exception e) {
				throw new InvalidAlgorithmParameterException(
					e.getMessage());
			}

			if (debug) {

				System.out.println(decodeString("") + jceProvider);
			}

			return;
		}

		throw new InvalidAlgorithmParameterException(); // Invalid spec.
	}
	/**
	 * Returns the initialized key manager to the caller.
	 */
	protected KeyManager[] engineGetKeyManagers() {
		return new KeyManager[] { keyManager };
	}
	/*
	 * initKeyManager-- Initializes the key manager.
	 */
	private void initKeyManager(KeyStore ks, char[] aPassword, String jceProvider)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		if (ks == null) {
			try {
				ks = loadKeyStore();
			} catch (Exception e) {
				if (debug)
					System.out.println(e.getMessage());

				throw new RuntimeException(decodeString("") + e.getMessage());
			}

		} else {
			password = aPassword;
		}
		if(jceProvider == null)
			keyManager = new KeyStoreKeyManager(ks, password);
		else
			keyManager = new KeyStoreKeyManager(ks, password,jceProvider);

	}
	/**
	 * Convenience method provided to check for existance of a file
	 */
	static boolean  fileExists(final File file) 
	{
		return ((Boolean)AccessController.doPrivileged(new FileExistsAction(file))).booleanValue();
	}
	/**
	 * Convenience method provided to return a file's canonical path
	 */
	static String getCanonicalPath(final File file) throws Exception 
	{
		return (String)AccessController.doPrivileged(new FileUrlPathAction(file));
	}
	/**
	 * Convenience method provided to open a stream with privileges.
	 */
	static InputStream openStream(final URL url) throws Exception 
	{
		return (InputStream)AccessController.doPrivileged(new UrlOpenAction(url));
	}
	/**
	 * Load the key store using default parameters.
	 */
	KeyStore loadKeyStore() throws Exception 
	{
		InputStream in = null;
		KeyStore keyStore = null;

		/* Construct a map to hold the key store settings. */

		HashMap settings = new HashMap();
		String fileSeparator = File.separator;
		/*
		 * Collect the key store settings with privileged access.
		 */
		AccessController.doPrivileged(new KeyStorePropertyAction(settings));

		/* Get the fully qualified file name of the requested key store. */

		String resource = (String) settings.get(decodeString(""));

		if (resource.length() == 0) {
			String javaHome = (String) settings.get(decodeString(""));
			File preferredFile = new File(javaHome + fileSeparator + decodeString("")
					+ fileSeparator + decodeString("") + fileSeparator + decodeString(""));

			if (fileExists(preferredFile)) {
				resource = preferredFile.getPath();
			} else {
				File file = new File(javaHome + fileSeparator + decodeString("")
						+ fileSeparator + decodeString("")
						+ fileSeparator + decodeString(""));

				if (fileExists(file)) {
					resource = file.getPath();
				} else {
					throw new Exception(decodeString("")
									+ file);
				}
			}
		}

		/* Construct a URL object for opening the resource. */

		URL url = null;

		try {
			url = new URL(resource);
		} catch (MalformedURLException e) {
			File file = new File(resource);

			if (fileExists(file)) {
				url = new URL(decodeString("") + getCanonicalPath(file));
			} else {
				throw new Exception(decodeString("") + file);
			}
		}

		in = openStream(url);

		try {
			/* Load the key store using the specified resource type. */

			String type = (String) settings.get(decodeString(""));

			if (debug) {
				System.out.println(decodeString("") + resource);
				System.out.println(decodeString("") + type);
			}

			if (type.length() != 0) { // An empty type lets the factory init without a keystore.

				if (debug)
					System.out.println(decodeString(""));

				keyStore = KeyStore.getInstance(type);

				/* Get the key store password, then load the key store. */

				String pw = (String) settings.get(decodeString(""));

				password = pw.length() != 0 ? pw.toCharArray() : null;

				keyStore.load(in, password);
			}
		} finally {
			if (in != null)
				in.close();
		}
		return keyStore;
	}
	
	/* Decodes a string masked with a repeating five-key XOR. */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		boolean done = false;
		for (int i = 0; !done; i++) {
			char c = chars[i];
			switch (i % 5) {
				case 0:
					c = (char) (c ^ 0x8);
					break;
				case 1:
					c = (char) (c ^ 0x60);
					break;
				case 2:
					c = (char) (c ^ 0xf);
					break;
				case 3:
					c = (char) (c ^ 0x43);
					break;
				default:
					c = (char) (c ^ 0xc);
					break;
			}
			chars[i] = c;
			done = i == chars.length - 1;
		}
		return new String(chars);
	}

}
