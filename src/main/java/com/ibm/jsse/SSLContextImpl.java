/*
 * Implements SSLContextSpi on top of an SSLConfig holding this context's managers, key engines and
 * session caches. engineInit fills that configuration, falling back to a default trust manager
 * factory when none is passed, and loadKeyMaterial adds key stores read by type. Each socket
 * factory request gets a clone of the configuration, while session contexts are returned straight
 * from it. SSLEngine creation is not supported.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/******************************************************************************** 
** 
** SSL Context implementation. 
** 
** Description: Creates the socket factories and provides the session 
** contexts of this SSL context. 
******************************************************************************** 
*/ 


public class SSLContextImpl extends SSLContextSpi { 


	/** Protection levels */
	protected static final int LEVEL_NONE = 0;

	protected static final int LEVEL_LOW = 20;

	protected static final int LEVEL_MEDIUM = 30;

	protected static final int LEVEL_HIGH = 31;

	/**
	 * Declared out of numeric order: by value, MINIMAL (10) lies between NONE (0) and LOW (20).
	 */
	protected static final int LEVEL_MINIMAL = 10;


	/** SSL configuration of the context */
	SSLConfig contextState;

	/** Debug flag to print out debug diagnostics */
	private static boolean debug = false;
	
	static {
	      //Determine if debug property is set
	      String debugProp = (String)AccessController.doPrivileged(new PropertyReader());
	      // Debug stays false when the property is absent; otherwise a case-insensitive comparison
	      // sets it.
	      if (debugProp != null) {
	         debug = debugProp.equalsIgnoreCase(decode(""));
	     }
	}

	public SSLContextImpl() { 
		contextState = new SSLConfig(); 
	}

	/**
	 * The level goes straight to SSLConfig with no range check here.
	 */
	public SSLContextImpl(int level) { 
		contextState = new SSLConfig(level); 
	}


	/** Initializes the SSLContextImpl */
	protected void engineInit(KeyManager[] keyManagers, 
			TrustManager[] trustManagers,
			SecureRandom sr)
					throws KeyManagementException {

		TrustManagerFactory tmf = null;
		// With no trust managers given, a factory is created and initialized with a null KeyStore,
		// which under the TrustManagerFactory contract selects default trust material.
		if (trustManagers == null) {
			try {
				tmf = TrustManagerFactory.getInstance(decode(""));
				tmf.init((KeyStore)null);
				trustManagers = tmf.getTrustManagers();
			} catch (Exception ex) {
				// Ignored: trust managers stay null
			}
		}
		// trustManagers is the caller's array, the default factory's, or still null if creating
		// that factory failed. Key managers and the random source pass through unchanged.
		contextState.initManagers(keyManagers, trustManagers, sr);
	}



	/** Loads key material for the SSL socket factory */
	protected void loadKeyMaterial(String keyStoreType, 
			String keyFileName,
			String keyPassword)
					throws KeyManagementException {
		File defKeyFile;
		FileInputStream fis = null;
		try {
			// The type selects one of four loaders, and each registers its store through
			// addEngine. The first two read the whole file into a buffer sized from File.length()
			// cast to int, the third loads by file name, and the fourth opens a native bridge by
			// name.
			if (keyStoreType.equals(decode(""))) {
				defKeyFile = new File(keyFileName);
				byte[] keyStoreBuff = new byte[(int)defKeyFile.length()];
				fis = new FileInputStream(defKeyFile);
				fis.read(keyStoreBuff);
				com.ibm.sslite.RawKeyStore ks = 
						new com.ibm.sslite.RawKeyStore();
				ks.load(keyStoreBuff);
				contextState.addEngine(ks);
			} else if (keyStoreType.equals(decode(""))) {
				defKeyFile = new File(keyFileName);
				byte[] keys = new byte[(int)defKeyFile.length()];
				fis = new FileInputStream(defKeyFile);
				fis.read(keys);
				com.ibm.sslite.PkcsKeyStore ks = 
						new com.ibm.sslite.PkcsKeyStore();
				// Only this branch and the file-name loader use keyPassword; the raw-buffer loader
				// ignores it.
				ks.load(keys, keyPassword);
				contextState.addEngine(ks);
			} else if (keyStoreType.equals(decode(""))) {
				com.ibm.sslite.FileKeyStore ks = 
						new com.ibm.sslite.FileKeyStore(keyFileName);
				ks.load(keyPassword);
				contextState.addEngine(ks);
			} else if (keyStoreType.equals(decode(""))) {
				com.ibm.sslite.NativeBridge ks = 
						new com.ibm.sslite.NativeBridge(keyFileName);
				ks.open();
				contextState.addEngine(ks); 
			} else if (keyStoreType.equals("")) {
				throw new KeyManagementException(
						decode(""));
			} else {
				throw new KeyManagementException(
						decode("")
						+keyStoreType);
			}
		} catch (NullPointerException x) {
			// Also reached when keyStoreType is null, because the first equals call throws.
			if (x.getMessage() != null)
				throw new KeyManagementException(
						decode("") +
						x.getMessage() + 
						decode(""));
			else 
				throw new KeyManagementException(
						decode(""));
		} catch (FileNotFoundException x) {
			if (x.getMessage() != null)
				throw new KeyManagementException(
						decode("") + x);
			else
				throw new KeyManagementException(
						decode("") + 
						keyFileName + decode(""));
		} catch (IOException x) {
			if (x.getMessage() != null)
				throw new KeyManagementException
				(decode("")
						+ x + decode("") + keyFileName);
			else
				throw new KeyManagementException
				(decode("") + 
						keyFileName);
		} catch (com.ibm.sslite.KeyLoadException x) {
			throw new KeyManagementException
			(decode("") + x);
		} catch (KeyManagementException x) {
			// Catches the two exceptions thrown above for empty or unknown types and rethrows them
			// with a prefixed message.
			if (x.getMessage() != null)
				throw new KeyManagementException
				(decode("") + x.getMessage());
			else
				throw new KeyManagementException
				(decode(""));
		} finally {
			// Only the two buffer-reading branches open a stream. Close errors are swallowed so
			// they cannot replace the exception already propagating.
			if (fis != null) {
				try { fis.close(); } catch (Throwable x) { }
			}
		}
	}


	/** Returns the SSLSocketFactory for the SSL context */
	protected SSLSocketFactory engineGetSocketFactory() { 
		try {
			// The factory receives its own clone rather than this context's SSLConfig instance. If
			// cloning is refused, the stack trace is printed and null is returned.
			return new JSSESocketFactory((SSLConfig)contextState.clone());
		} catch (CloneNotSupportedException cns) {
			cns.printStackTrace();
			return null;
		}
	}


	/** Returns the SSLServerSocketFactory for the SSL context */
	protected SSLServerSocketFactory engineGetServerSocketFactory() { 
		try {
			return new JSSEServerSocketFactory((SSLConfig)contextState.clone());
		} catch (CloneNotSupportedException cns) {
			cns.printStackTrace();
			return null;
		}
	}


	/** Returns the SSLSessionContext for client sessions in this context */
	protected SSLSessionContext engineGetClientSessionContext() {
		// Returned directly, not cloned, unlike the configuration given to socket factories.
		return contextState.clientSessions;
	}


	/** Returns the SSLSessionContext for server sessions in this context */
	protected SSLSessionContext engineGetServerSessionContext() {
		return contextState.serverSessions;
	}


	/** This library has no SSLEngine */
	protected SSLEngine engineCreateSSLEngine() {
		// Both overloads throw, so this context is usable only through its socket factories.
		throw new UnsupportedOperationException();
	}


	/** This library has no SSLEngine */
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		throw new UnsupportedOperationException();
	}


	/**
	 * Same position-keyed XOR scheme with its own five constants; index 4, for example, selects 8.
	 */
	private static String decode(String s) {
	    String v = "";
	    char enc_value[] = s.toCharArray();
	    boolean first = true;
	    for (int i = 0; first || i < enc_value.length; i++, first = false)
	           switch (i % 5) {
	              case 4: // '\004'
	                  enc_value[i] ^= 8;
	                  break;
	              case 3: // '\003'
	                  enc_value[i] ^= 112;
	                  break;
	              case 2: // '\002'
	                  enc_value[i] ^= 46;
	                  break;
	              case 1: // '\001'
	                  enc_value[i] ^= 94;
	                  break;
	              case 0: // '\0'
	                  enc_value[i] ^= 61;
	           }

	     v = new String(enc_value);
	     return v;
	  }
}
