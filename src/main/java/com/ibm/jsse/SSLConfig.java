/*
 * Holds the TLS settings shared by sockets: a client and a server session table, the key and trust
 * managers, the enabled cipher suites and protocol flags, and the client-authentication mode.
 * getInstance lazily builds one shared instance from the platform's default key and trust manager
 * factories. initManagers unwraps each manager and registers a matching engine through addEngine.
 * The protected callbacks receive an SSLSocketImpl, turn the certificate chain from
 * CertificateNode links into Java certificates, and ask the trust managers in order until one
 * accepts. The suite and protocol setters check every name against fixed tables before changing
 * any state.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;
import com.ibm.sslite.CertificateNode;
import com.ibm.sslite.CipherSuiteProvider;
import com.ibm.sslite.HandshakeFilter;
import com.ibm.sslite.KeyLoadException;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

final class SSLConfig extends CipherSuiteProvider {
	/**
	 * The constructors tag the client table with index 0 and the server table with index 1.
	 */
	SessionTable clientSessions, serverSessions;
	KeyManager[] keyManagers;
	TrustManager[] trustManagers;
	SecureRandom random;
	/**
	 * Shared instance created on first use by getInstance, under the class lock.
	 */
	private static SSLConfig instance;
	
	/**
	 * Set once by the static initializer and copied into debugEnabled by each constructor.
	 */
	private static boolean debug = false;
	
	/**
	 * 0 means no client authentication, 1 means needed and 2 means wanted; whichever setter runs
	 * last decides the value.
	 */
	private byte clientAuthMode = 0;
	/**
	 * Mode values understood by applyProtocolMode, where each one selects a fixed combination of
	 * the three protocol flags.
	 */
	private final int modeDefault = 0x00;
	private final int modeTls = 0x14;
	private final int modeSsl = 0x1E;
	private final int modeSslOnly = 0x1F;
	private final int modeAll = 0x0a;
	
	/**
	 * Read by setEnabledProtocols at the same index as the matching protocolNames entry.
	 */
	private final int cipherCodes[] = { };
	
	/**
	 * Accepted names for setEnabledProtocols; getSupportedProtocols returns a copy.
	 */
	private final String protocolNames[] =	{
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2("")
	};

	/**
	 * Suite table chosen when the version check in the static initializer fails.
	 */
	static final String legacyCipherSuites[] = {	
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2("")
	 };

	/**
	 * Suite table chosen when the version check passes.
	 */
	static final String modernCipherSuites[] = {
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2(""),
		decodeString2("")
	};

	/**
	 * Points at one of the two tables above; it is both the whitelist for setEnabledCipherSuites
	 * and the default enabled set.
	 */
	private static String activeCipherSuites[];

	static	{	
		// The property is read inside a privileged action so the lookup also works under a
		// security manager; debug turns on only when the value matches, ignoring case.
		String debugProp = (String) AccessController.doPrivileged(new PropertyReader());
			if (debugProp != null) 
				debug = debugProp.equalsIgnoreCase((decodeString2("")));
			// String.compareTo compares character by character, not numerically, so the version
			// test is lexicographic.
			String version = System.getProperty((decodeString2("")));
			if (version.compareTo((decodeString2(""))) >= 0)
				activeCipherSuites = modernCipherSuites;
			else
				activeCipherSuites = legacyCipherSuites;	
		}
	
	/**
	 * Starts in modeDefault, which enables the first two protocol flags and leaves the third off.
	 */
	SSLConfig() {
		clientSessions = new SessionTable();
		clientSessions.setIndex(0);
		serverSessions = new SessionTable();
		serverSessions.setIndex(1);

		debugEnabled = debug;
		applyProtocolMode(modeDefault);
		setEnabledCipherSuites(activeCipherSuites);
	}

	/**
	 * A mode that matches none of the constants leaves the three flags as they already were.
	 */
	SSLConfig(int mode) {
		clientSessions = new SessionTable();
		clientSessions.setIndex(0);
		serverSessions = new SessionTable();
		serverSessions.setIndex(1);

		debugEnabled = debug;
		applyProtocolMode(mode);
		setEnabledCipherSuites(activeCipherSuites);
	}

	/**
	 * Counts the links first, stopping at null or at a node that points to itself, so A→B→B gives
	 * length 2. It then parses each node's encoding. It returns null for null input or if any
	 * certificate fails to parse.
	 */
	static final X509Certificate[] toX509Certificates(CertificateNode chainRef) {
		if (chainRef != null) {
			CertificateNode node = chainRef, temp;
			int length = 1;

			while ((temp = node.getNext()) != null && node != temp) {
				node = temp;
				length++;
			}

			X509Certificate[] certs = new X509Certificate[length];

			try {
				for (int i=0; i<certs.length; i++) {
					certs[i] = X509Certificate.getInstance(chainRef.getEncoded());
					chainRef = chainRef.getNext();
				}
				return certs;

			} catch (CertificateException e) {
				if (debug) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Same count and walk as toX509Certificates, but it builds java.security.cert certificates and
	 * asks for a fresh CertificateFactory on every element. A parse failure gives null.
	 */
	static final Certificate[] toCertificates(CertificateNode chainRef) {
		if (chainRef != null) {
			CertificateNode node = chainRef, temp;
			int length = 1;

			while ((temp = node.getNext()) != null && node != temp) {
				node = temp;
				length++;
			}

			java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[length];

			try {
				for (int i=0; i<certs.length; i++) {
					certs[i] = (java.security.cert.X509Certificate) CertificateFactory.
							getInstance((decodeString2(""))).generateCertificate(
							new ByteArrayInputStream(chainRef.getEncoded()));
					chainRef = chainRef.getNext();
				}
				return certs;

			} catch (java.security.cert.CertificateException e) {
				if (debug) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Runs synchronized on the class, so at most one instance is published. If building fails,
	 * instance stays null and the next call tries again.
	 */
	static synchronized SSLConfig getInstance() {
		if (instance != null)
			return instance;

		try {
			KeyManagerFactory factory = null;
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the trust factory use its default trust source.
			trustFactory.init((KeyStore) null);

			factory = KeyManagerFactory.getInstance(
					KeyManagerFactory.getDefaultAlgorithm());

			// No key store or password is given to the key factory.
			factory.init(null, null);

			SSLConfig config = new SSLConfig();
			// A null SecureRandom goes into every X509ChainProvider that initManagers creates.
			config.initManagers(factory.getKeyManagers(), trustFactory.getTrustManagers(), null);
			instance = config;

		} catch (Exception e) {
			// Any failure becomes an unchecked exception with the cause's message appended.
			throw new RuntimeException((decodeString2("")) + e.getMessage());
		}
		
		return instance;
	}

	/**
	 * Null entries are skipped. An unknown name throws IllegalArgumentException carrying that
	 * name, before anything is applied. Matches are joined with a trailing space each, so {"X",
	 * null} gives "X ", and an empty list passes "".
	 */
	final void setEnabledCipherSuites(String[] list) {
		boolean match;
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<list.length; i++) {
			match = false;
			if (list[i] != null) {
				for (int j=0; j<activeCipherSuites.length; j++) {				
				        if (list[i].compareTo(activeCipherSuites[j]) == 0) {	
						match = true;
						sb.append(list[i]);
						sb.append(" ");
						break;
					}
				}
				if (!match)
					throw new IllegalArgumentException(list[i]);
			}
		}

		try {
			setCipherSuites(sb.toString());

		} catch (KeyLoadException e) {
			// A KeyLoadException from the superclass comes back as an IllegalArgumentException
			// with no message.
			throw new IllegalArgumentException();
		}
	}

	final String[] getEnabledCipherSuites() {
		return getCipherSuiteNames();
	}

	final String[] getSupportedCipherSuites() {
		// Returns a clone so callers cannot change the shared table.
		return activeCipherSuites.clone();
	}

	final String[] getSupportedProtocols() {
		return protocolNames.clone();
	}

	/**
	 * Builds the list from the three flags. The third flag adds two names, plus one more when the
	 * other two flags are also set. Without the third flag, having both of the first two adds one
	 * extra name. The default mode therefore yields three names. Any exception prints a message
	 * and returns null.
	 */
	final synchronized String[] getEnabledProtocols() {
		String[] list = null;
		
		try {
			Vector vector = new Vector();
			
			if (enableTls10)
				vector.add((decodeString2("")));
			
			if (enableTls11)
				vector.add((decodeString2("")));
				
			if (enableTls12) {
				vector.add((decodeString2("")));

				vector.add((decodeString2("")));
                
                		if (enableTls10 && enableTls11)
	                                vector.add((decodeString2("")));	
			}
			else if (enableTls10 && enableTls11) {
				vector.add((decodeString2("")));
			}


			if (debug)
				System.out.println((decodeString2(""))+vector.toString());

			// The zero-length typed array makes toArray return a String[].
			list = (String[]) vector.toArray(new String[0]);

		} catch (Exception e) {
			System.out.println((decodeString2("")));
		}

		return list;
	}

	/**
	 * The first pass checks every name; a null or unknown one throws before any flag changes. The
	 * second pass, under the instance lock, applies the mode for each name in turn.
	 * applyProtocolMode overwrites the flags each time, so the local booleans collect their union,
	 * which is written back at the end. An empty list turns all three flags off.
	 */
	final void setEnabledProtocols(String[] list) throws IllegalArgumentException {
		boolean match;
		int mode = modeDefault;
		StringBuffer sb = new StringBuffer();

		for (int i=0; i<list.length; i++) {
			match = false;
			
			for (int j=0; j<protocolNames.length; j++) {
				if (list[i] == null)
					throw new IllegalArgumentException((decodeString2("")));
				
				if (list[i].equals(protocolNames[j])) {
					match = true;
					sb.append(list[i]);
					sb.append(" ");
					break;
				}
			}
			if (!match)
				throw new IllegalArgumentException(list[i]);
		}

		StringTokenizer tokens = new StringTokenizer(sb.toString());

		synchronized (this) {
			boolean tls10 = false, tls11 = false, tls12 = false;
			while (tokens.hasMoreTokens()) {
				String name = tokens.nextToken();
				for (int i=0; i<protocolNames.length; i++) {
					if (name.equals(protocolNames[i])) {
						mode = cipherCodes[i];
					}
				}
				applyProtocolMode(mode);
				tls10 |= enableTls10;
				tls11 |= enableTls11;
				tls12 |= enableTls12;
			}
			enableTls10 = tls10;
			enableTls11 = tls11;
			enableTls12 = tls12;
		}
	}
	
	/**
	 * Also clears any earlier need setting, because both setters share clientAuthMode. strictMode
	 * is on whenever some client authentication is requested.
	 */
	public void setWantClientAuth(boolean want) {
		clientAuthMode = want ? (byte)2 : (byte)0;

		if (clientAuthMode != 0)
			strictMode = true;
		else
			strictMode = false;
	}

	/**
	 * True only in the wanted state (2); the needed state gives false.
	 */
	public boolean getWantClientAuth() {
		return (clientAuthMode == (byte)2) ? true : false;
	}

	/**
	 * Also clears any earlier want setting. strictMode follows the same rule as in
	 * setWantClientAuth.
	 */
	public void setNeedClientAuth(boolean need) {
		clientAuthMode = need ? (byte)1 : (byte)0;

		if (clientAuthMode == 0)
			strictMode = false;
		else
			strictMode = true;
	}

	public boolean getNeedClientAuth() {
		return (clientAuthMode == (byte)1) ? true : false;
	}

	/**
	 * The arrays are stored as given, and then an engine is registered for each non-null entry;
	 * null arrays are allowed. An unsupported manager type throws KeyManagementException partway
	 * through, and the engines already added stay registered.
	 */
	final void initManagers(KeyManager[] km, TrustManager[] tm,
			SecureRandom sr) throws KeyManagementException {

		keyManagers = km;
		trustManagers = tm;

		for (int i=0; km != null && i<km.length; i++) {
			if (km[i] != null) {
				if (km[i] instanceof KeyStoreKeyManager) {
					addEngine(((KeyStoreKeyManager)km[i]).sslStore);
				}
				else if (km[i] instanceof X509KeyManagerJavaxWrapper) {
					// The javax wrapper is unwrapped twice to reach a KeyStoreKeyManager, so its
					// store can be added directly without a chain provider.
					Object wrapper = ((X509KeyManagerJavaxWrapper)km[i]).unWrap();
					
					if (wrapper instanceof X509KeyManagerComIBMWrapper) {
						Object impl = ((X509KeyManagerComIBMWrapper)wrapper).unWrap();	
			
						if (impl instanceof KeyStoreKeyManager)	{
							addEngine(((KeyStoreKeyManager)impl).sslStore);
						}
						else {
							// The outer km[i] wrapper is passed, not impl, so the provider calls
							// go through the javax interface.
							addEngine(new X509ChainProvider(
                                                	(X509KeyManager)km[i], null, sr));	
						}
					}
					else if (wrapper instanceof com.ibm.net.ssl.X509KeyManager) {
						addEngine(new X509ChainProvider(
								(X509KeyManager) km[i], null, sr));	
					}
					else
						throw new KeyManagementException();
				}
				else if (km[i] instanceof X509KeyManager) {
					addEngine(new X509ChainProvider((X509KeyManager)km[i], null, sr));	
				}
				else
					throw new KeyManagementException();
			}
		}
		
		// Same unwrapping rules as for key managers, registering the validator of a
		// KeyStoreTrustManager directly.
		for (int i=0; tm != null && i<tm.length; i++) {
			if (tm[i] != null) {
				if (tm[i] instanceof KeyStoreTrustManager) {
					addEngine(((KeyStoreTrustManager)tm[i]).validator);
				}
				else if (tm[i] instanceof X509TrustManagerJavaxWrapper) {
					Object wrapper = ((X509TrustManagerJavaxWrapper)tm[i]).unWrap();

					if (wrapper instanceof X509TrustManagerComIBMWrapper) {
						Object impl = ((X509TrustManagerComIBMWrapper)wrapper).unWrap();
	
						if (impl instanceof KeyStoreTrustManager) {
							addEngine(((KeyStoreTrustManager)impl).validator);
						}
						else {
							addEngine(new X509ChainProvider(null, (X509TrustManager)tm[i], sr));
						}
					}
					else if (wrapper instanceof com.ibm.net.ssl.X509TrustManager) {
						addEngine(new X509ChainProvider(null, (X509TrustManager)tm[i], sr));
					}
					else
						throw new KeyManagementException();
				}
				else if (tm[i] instanceof X509TrustManager) {
					addEngine(new X509ChainProvider(null, (X509TrustManager)tm[i], sr));
				}
				else
					throw new KeyManagementException();
			}
		}
	}

	/**
	 * Stores the auth type derived from the suite name on the socket; the trust checks read it
	 * later. Client mode switches useSessionCache on, and nothing here switches it off. The return
	 * value is the socket's enableSessionCreation.
	 */
	protected boolean checkRecord(Object object, HandshakeFilter filter) {
		if (debugEnabled) {
			System.out.println((decodeString2("")) +object + (""));
		}
		((SSLSocketImpl)object).authType = selectAuthType(filter.getName());

		if (((SSLSocketImpl)object).useClientMode)
			useSessionCache = true;

		return ((SSLSocketImpl)object).enableSessionCreation;
	}

	/**
	 * The result comes entirely from the socket's handshake-completed notification.
	 */
	protected boolean checkRecordData(Object object, HandshakeFilter filter, byte[] record) {
		if (debugEnabled) {
			System.out.println((decodeString2(""))+object + (""));
		}
		return ((SSLSocketImpl)object).notifyHandshakeCompleted(filter);
	}

	/**
	 * Checks the server's chain in client mode and the client's chain in server mode. The first
	 * manager that does not throw gives true; managers of other types are skipped; none accepting
	 * gives false.
	 */
	protected boolean finishObject(Object object, CertificateNode chain) {
		String authType = ((SSLSocketImpl)object).authType;
		if (debugEnabled) {
			System.out.println((decodeString2(""))+object + (""));
		}
		
		TrustManager[] managers = trustManagers;
		// The default trust managers are used only when no key managers and no trust managers were
		// configured.
		if (keyManagers == null && trustManagers == null)
			managers = defaultTrustManagers();

		java.security.cert.X509Certificate[] certChain = toJavaCertificates(chain);

		if (((SSLSocketImpl)object).useClientMode) {
			for (int i=0; managers != null && i<managers.length; i++) {
				if (managers[i] instanceof KeyStoreTrustManager) {
					try {
						((KeyStoreTrustManager)managers[i]).
								checkServerTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
				else if (managers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)managers[i]).
								checkServerTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}

			}
		}
		else {
			for (int i=0; managers != null && i<managers.length; i++) {
				if (managers[i] instanceof KeyStoreTrustManager) {
					try {
						((KeyStoreTrustManager)managers[i]).
								checkClientTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
				else if (managers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)managers[i]).
								checkClientTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * Creates a new factory on each call and returns null if that fails.
	 */
	private TrustManager[] defaultTrustManagers() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			return factory.getTrustManagers();

		} catch (Exception e) {
			if (debugEnabled)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * In client mode it asks each X509TrustManager to check a null server chain, and true means
	 * one accepted it. In server mode only the wanted state (2) gives true; the needed and none
	 * states give false.
	 */
	protected boolean rejectObject(Object object) {
		String authType = ((SSLSocketImpl)object).authType;
		if (debugEnabled) {
			System.out.println((decodeString2(""))
					+object + (""));
		}

		if (((SSLSocketImpl)object).useClientMode) {
			if (debugEnabled) {
				System.out.println((decodeString2("")));
			}		

			for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
				if (trustManagers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)trustManagers[i]).
								checkServerTrusted(null, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		}
		else {
			if (clientAuthMode == 2)
				return true;
		}
		return false;
	}

	/**
	 * Same trust walk as finishObject, but it uses only the configured trustManagers, with no
	 * default fallback.
	 */
	protected boolean acceptObject(Object object, CertificateNode chain) {
		String authType = ((SSLSocketImpl)object).authType;
		if (debugEnabled) {
			System.out.println((decodeString2(""))+object + (""));
		}

		java.security.cert.X509Certificate[] certChain = toJavaCertificates(chain);

		if (((SSLSocketImpl)object).useClientMode) {
			for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
				if (trustManagers[i] instanceof KeyStoreTrustManager) {
					try {
						((KeyStoreTrustManager)trustManagers[i]).
								checkServerTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
				else if (trustManagers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)trustManagers[i]).
								checkServerTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}

			}
		}
		else {
			for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
				if (trustManagers[i] instanceof KeyStoreTrustManager) {
					try {
						((KeyStoreTrustManager)trustManagers[i]).
								checkClientTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
				else if (trustManagers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)trustManagers[i]).
								checkClientTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * Runs the same trust walk on the chain starting at node; the result does not depend on node2
	 * or e.
	 */
	protected boolean handleError(Object object, CertificateNode node,
			CertificateNode node2, KeyLoadException e) {
		String authType = ((SSLSocketImpl)object).authType;

		if (debugEnabled) {
			System.out.println((decodeString2(""))
					+object + (""));
		}

		java.security.cert.X509Certificate[] certChain = toJavaCertificates(node);

		if (((SSLSocketImpl)object).useClientMode) {
			for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
				if (trustManagers[i] instanceof KeyStoreTrustManager) {
					try {
						((KeyStoreTrustManager)trustManagers[i]).
								checkServerTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e2) {
					}
				}
				else if (trustManagers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)trustManagers[i]).
								checkServerTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e2) {
					}
				}
			}
		}
		else {
			for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
				if (trustManagers[i] instanceof KeyStoreTrustManager) {
					try {
						((KeyStoreTrustManager)trustManagers[i]).
								checkClientTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e2) {
					}
				}
				else if (trustManagers[i] instanceof javax.net.ssl.X509TrustManager) {
					try {
						((javax.net.ssl.X509TrustManager)trustManagers[i]).
								checkClientTrusted(certChain, authType);
						return true;

					} catch (java.security.cert.CertificateException e2) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * Reuses one CertificateFactory for the whole chain. Unlike toCertificates, a failure partway
	 * through still returns the array, with the later slots left null. Null input gives null.
	 */
	private java.security.cert.X509Certificate[] toJavaCertificates(CertificateNode chainRef) {
		java.security.cert.X509Certificate[] chain = null;

		if (chainRef != null) {
			CertificateNode node = chainRef, temp;
			int length = 1;

			while ((temp = node.getNext()) != null && node != temp) {
				node = temp;
				length++;
			}

			chain = new java.security.cert.X509Certificate[length];

			try {
				CertificateFactory factory = CertificateFactory
						.getInstance((decodeString2("")));

				for (int i=0; i<chain.length; i++) {
					chain[i] = (java.security.cert.X509Certificate) factory. 
							generateCertificate(new ByteArrayInputStream(chainRef.getEncoded()));
					chainRef = chainRef.getNext();
				}

			} catch (Exception e) {
				if (debugEnabled)
					e.printStackTrace();

			}
		}
		return chain;
	}

	/**
	 * Tests the suite name for four substrings in a fixed order, and the first match wins. A name
	 * that contains more than one of them gets the earlier branch's type. With no match it logs in
	 * debug mode and returns the fallback type.
	 */
	private String selectAuthType(String cipherName) {
		String authType;
			
		if (cipherName.indexOf((decodeString2(""))) != -1) {
			authType = (decodeString2(""));

		} else if (cipherName.indexOf((decodeString2(""))) != -1) {
			authType = (decodeString2(""));

		} else if (cipherName.indexOf((decodeString2(""))) != -1) {
			authType = (decodeString2(""));
		
		} else if (cipherName.indexOf((decodeString2(""))) != -1) {
			authType = (decodeString2(""));
		} else {
			
			if (debugEnabled) {
				System.out.println((decodeString2("")) + cipherName);
			}
			authType = (decodeString2(""));
		}

		return authType;
	}

	/**
	 * Each known mode sets all three flags. modeTls, modeSsl and modeSslOnly each enable a single
	 * flag, modeAll enables all three, and modeDefault enables the first two. Any other value
	 * leaves the flags unchanged.
	 */
	private void applyProtocolMode(int mode) {
		switch (mode) {
			case modeTls:
				enableTls10 = true;
				enableTls11 = false;
				enableTls12 = false;
				break;
				
			case modeSsl:
				enableTls10 = false;
				enableTls11 = true;
				enableTls12 = false; 
				break;

			case modeSslOnly:
				enableTls10 = false;
				enableTls11 = false;
				enableTls12 = true;
				break;

			case modeAll:
				enableTls10 = true;
				enableTls11 = true;
				enableTls12 = true; 
				break;

			case modeDefault:
				enableTls10 = true;
				enableTls11 = true;
				enableTls12 = false; 
				break;
		}
	}
    
	// XORs every character with a repeating five-value key
	private static String decodeString2(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;

		do {
			char aChar = chars[index];
			int mask;
			// The mask depends on the position modulo 5; index 7 uses case 2, so mask 105. Because
			// XOR undoes itself, applying the method twice gives back the input.
			switch (index % 5) {
				case 0: mask = 64; break;
				case 1: mask = 11; break;
				case 2: mask = 105; break;
				case 3: mask = 65; break;
				default: mask = 89; break;
			}
			chars[index] = (char)(aChar ^ mask);
			index++;
		} while (index < length);

		return new String(chars);
	}
}
