package com.ibm.sslite;

import java.util.StringTokenizer;

/**
 * Miscellaneous configuration data.
 */
public class CipherSuiteProvider implements Cloneable {
    static final byte[] EMPTY_BYTES = new byte[] { 0 };

    static final String[] PROTOCOL_NAMES = new String[] { decodeString("") };

    private static final int[][] TIMEOUT_LIMITS = new int[][] {
    };
    public static final String PROVIDER_NAME = decodeString("");
    public static final String DEFAULT_CHARSET = ByteUtil.DEFAULT_CHARSET;

    static final short[] SUITE_CODES = new short[] { };

    static String[] SUITE_NAMES = (String[])CipherSuiteProvider.parseNames(decodeString(""), null, false);
    public static final int VERSION = 322;
    public static final int STATE_NEW = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSED = 2;

    public boolean strictMode;

    public boolean debugEnabled;

    public boolean allowResume;
    public boolean allowRenegotiation;

    /**
     * When set, candidates from all engines are gathered and one is chosen.
     */
    public boolean useSessionCache;
    public boolean verifyPeer = true;
    public boolean requireClientAuth;

    public int maxRecordSize;

    /**
     * Timeout values in milliseconds, indexed 0 to 2.
     */
    int[] timeouts = new int[] { 0, 3600000, 120000 };

    private static int nextId;

    /**
     * Hook; does nothing by default.
     */
    protected void onTimeout(Object client, long timeout) {
    }

    /**
     * Hook; allows by default.
     */
    protected boolean isAllowed(Object client) {
	return true;
    }

    /**
     * Hook; accepts by default.
     */
    protected boolean checkRecord(Object client, HandshakeFilter filter) {
	return true;
    }

    /**
     * Hook; accepts by default.
     */
    protected boolean checkRecordData(Object client,
	HandshakeFilter filter, byte[] data) {

	return true;
    }

    /**
     * Result of processObject when no engine holds the object.
     *@param client the client.
     *@param x509 the object.
     *@return false by default.
     */
    protected boolean acceptObject(Object client, CertificateNode x509) {
	return false;
    }

    /**
     * Result of processObject after the object and its chain were checked.
     *@param client the client.
     *@param object the object.
     *@return true by default.
     */
    protected boolean finishObject(Object client, CertificateNode object) {
	return true;
    }

    /**
     * Called when checking an object or a member of its chain fails.
     *@return true to ignore the error, false to throw it.
     */
    protected boolean handleError(Object client, CertificateNode object,
	CertificateNode failedSub, KeyLoadException x) {

	return false;
    }

    protected boolean rejectObject(Object client) {
	return false;
    }

    /**
     * Picks one of the gathered candidates; the first by default.
     * @see #fetchObject
     */
    protected CertificateNode chooseObject(Object client,
	CertificateNode[] candidates) {

	return candidates[0];
    }

    /**
     * Called when no engine returned an object; returns null by default.
     */
    protected CertificateNode createObject(Object client, byte[] request,
	int off, int len, int cipherSuiteCode, boolean server) {

	return null;
    }

    /**
     * Checks an object and, if an engine holds it, every member of its chain.
     *@param client the client context.
     *@param object the object.
     *@param server passed on to the engines.
     *@return the result of finishObject or acceptObject.
     *@throws KeyLoadException if a check fails and handleError does not allow it.
     */
    protected synchronized boolean processObject(Object client,
	CertificateNode object, boolean server) throws KeyLoadException {

	for (int i = 0; i < engineCount; i++) {
	    if (engines[i].verifyPeerChain(object, server)) {
		CertificateNode each = object;
		do {
		    try {
			each.validate(true);
		    } catch (KeyLoadException x) {
			if (x.reason == 2 ||
			    !handleError(client, object, each, x)) {

			    throw x;
			}
		    }

		    if (each.isExpired()) {
			KeyLoadException y = new KeyLoadException(25);
			if (!handleError(client, object, each, y)) {
			    throw y;
			}
		    }
		} while (each.issuer != each
		    && (each = each.issuer) != null);

		return finishObject(client, object);
	    }
	}
    
	if (object.isExpired()) {
	    KeyLoadException y = new KeyLoadException
		(25);

	    if (!handleError(client, object, object, y)) {
		throw y;
	    }
	}

	return acceptObject(client, object);
    }

    /**
     * Asks the engines for an object, searching again while engines are added.
     *@param context the client context.
     *@param request optional request data (null allowed).
     *@param off offset into the request data.
     *@param len length of the request data.
     *@param cipherSuiteCode the cipher suite.
     *@param server passed on to the engines.
     *@return null or cert.
     */
    protected synchronized CertificateNode fetchObject(Object context,
	byte[] request, int off, int len, int cipherSuiteCode, 
	boolean server) {

	CertificateNode node;
	CertificateNode[] candidates = null;

	do {
	    needsRefresh = false;

	    for (int i = 0; i < engineCount; i++) {
		try {
		    if (useSessionCache) {
			CertificateNode[] result =
			    engines[i].chooseAliasFromRequest
				(request, off, len, cipherSuiteCode, request == null);

			if (result != null) {
			    if (candidates == null) {
				candidates = result;
			    } else {
				int n = candidates.length;
				System.arraycopy
				    (candidates, 0, candidates = new CertificateNode[n + result.length],
					0, n);

				System.arraycopy
				    (result, 0, candidates, n, result.length);
			    }
			}
		    } else if ((node = engines[i].chooseAlias
			(cipherSuiteCode, server, request == null)) == null) {

			continue;
		    } else {
			return node;
		    }
		} catch (Exception x) {
		}
	    }

	    if (candidates != null) {
		return chooseObject(context, candidates);
	    } else if ((node = createObject
		(context, request, off, len, cipherSuiteCode, 
		    server)) != null) {

		return node;
	    }
	} while (needsRefresh);
	return null;
    }

    public CipherSuiteProvider() {
	ByteUtil.nextBytes(null, new byte[0], 0, 0);
	engines = new ProviderSlot[2];

	id = nextId();
    }

    /**
     * Generates a fresh id.
     */
    private static synchronized int nextId() {

	return nextId++;
    }

    /**
     * Returns cipher suite name list.
     */
    public synchronized String[] getCipherSuiteNames() {
	String[] array = new String[cipherSuites.length];

	for (int i = 0; i < cipherSuites.length; i++) {
	    array[i] = nameOf(cipherSuites[i]);
	}

	return array;
    }

    /**
     * @return null.
     */
    public synchronized String[] getSupportedGroups() {
	return null;
    }

    /**
     * Splits a whitespace-separated list.
     *@param list the list.
     *@param names null to return the tokens, else the known suite names.
     *@param pack unused.
     *@throws KeyLoadException if the list is empty or holds an unknown name.
     *@return the tokens, or the matching suite codes without duplicates.
     */
    static final Object parseNames(String list, String[] names,
	boolean pack) {

	StringTokenizer tok = new StringTokenizer(list);
	int len = tok.countTokens();
	if (len > 0) {
	    String[] nameArray = null;
	    short[] codeArray = null;

	    if (names == null) {
		nameArray = new String[len];
	    } else {
		codeArray = new short[len];
	    }

	    int k = 0;

	    for (int i = 0; i < len; i++) {
		String name = tok.nextToken();

		if (names == null) {
		    nameArray[i] = name;
		} else {
		    if (name.startsWith(decodeString(""))) {
			name = new StringBuffer
			    (decodeString("")).append
				(name.substring(3)).toString();
		    }

		    int n = 0;
		    for ( ; true; ) {
			if (n == names.length) {
			    throw new KeyLoadException(1);
			} else if (name.equals
			    (names[n])) {

			    codeArray[k] = SUITE_CODES[n];

			    // Keep only the first occurrence of a code.
			    int m = k;
			    while (--m >= 0) {
				if (codeArray[m] == codeArray[k]) {
				    k--;
				    break;
				}
			    }
				
			    k++;
			    break;
			}

			n++;
		    }
		}
	    }

	    if (names == null) {
		return nameArray;
	    } else {
		if (k < len) {
		    short[] newArray = new short[k];
		    System.arraycopy(codeArray, 0, newArray, 0, k);
		    codeArray = newArray;
		}
		return codeArray;
	    }
	}

	throw new KeyLoadException(1);
    }

    static final String nameOf(short code) {
	int n = 0;

	do {
	    if (code == SUITE_CODES[n]) {
		return SUITE_NAMES[n];
	    }
	} while (++n < SUITE_CODES.length);

	return decodeString("");
    }

    short[] cipherSuites = SUITE_CODES;

    byte[] defaultSuiteBytes = EMPTY_BYTES;

    /**
     * Sets cipher suite names.
     *@param list whitespace-separated list.
     *@throws KeyLoadException if no suites specified or a name is unknown.
     */
    public synchronized void setCipherSuites(String list)
        throws KeyLoadException {

	cipherSuites = (short[])parseNames(list, SUITE_NAMES, false);
    }

    int id;

    /**
     * Set when an engine is added; makes fetchObject search again.
     */
    boolean needsRefresh;

    public synchronized String[] getProtocolNames() {
	return PROTOCOL_NAMES;
    }

    /**
     * Sets a timeout in seconds, within the limits for its index.
     */
    public synchronized void setTimeout(int index, int seconds)
        throws KeyLoadException {

	if (index < 0 || index >= 3
	    || seconds < TIMEOUT_LIMITS[index][0] 
	    || seconds > TIMEOUT_LIMITS[index][1]) {

	    throw new KeyLoadException(1);
	}

	timeouts[index] = seconds * 1000;
    }

    /**
     * Gets limit in seconds.
     */
    public synchronized int getTimeout(int index) {
	if (index < 0 || index >= 3) {
	    throw new KeyLoadException(1);
	}

	return timeouts[index] / 1000;
    }

    /**
     * Registered engines.
     */
    ProviderSlot[] engines;

    /**
     * Engine count.
     */
    int engineCount;

    /**
     * Adds an engine if not already present and feeds its seed data.
     */
    public synchronized void addEngine(ProviderSlot slot) {
	if (slot != null) {
	    int n = 0;

	    while (n < engineCount && slot != engines[n]) {
		n++;
	    }

	    if (n == engineCount) {
		if (engines.length == engineCount) {
		    System.arraycopy(engines, 0,
			engines = new ProviderSlot[n+2], 0, n);
		}

		engines[engineCount++] = slot;
	    }

	    byte[] seed;

	    if ((seed = slot.nextRandomBytes(32)) != null) {
		ByteUtil.addSeed(null, seed, 0, 32);
	    }
	}

	needsRefresh = true;
    }

    /**
     * Removes specified provider.
     */
    public synchronized void removeEngine(ProviderSlot  slot) {

	if (slot != null) {
	    for (int i = 0; i < engineCount; i++) {
		if (slot == engines[i]) {
		    if (i != --engineCount) {
			System.arraycopy(engines, i + 1, engines,
			    i, engineCount - i);
		    }

		    return;
		}
	    }
	}

	throw new KeyLoadException
	    (1);
    }

    /**
     * Copies the instance with its own timeouts and engine list.
     */
    public Object clone() throws CloneNotSupportedException {
	CipherSuiteProvider copy =
	    (CipherSuiteProvider)super.clone();
	copy.timeouts = timeouts.clone();
	copy.engines = engines.clone();
	return copy;
    }

    /**
     * Security level.
     */
    public boolean enableTls10 = true;
    public boolean enableTls11 = true;
    public boolean enableTls12 = true;

    public final int getSecurityLevel() {
	if (enableTls12)
	    return 0x301;
	else if (enableTls11)
	    return 0x300;
	else if (enableTls10)
	    return 0x200;
	else
	    return 0;
    }
    
    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String x) {
	char[] y = x.toCharArray();
	int z = y.length;
	int z0 = 0;
	boolean i = (z > 1);
	while (true) {
	    if (i) {
		if (z0 >= z) {
		    return new String(y);
		}
		i = false;
		continue;
	    }
	    else {
		int z1 = z0;
		for (char[] o = y; true; o = y) {

		    o[z1] = (char)(o[z1] ^ (z0 % 5 == 0 ? 0x59 : (z0 % 5 == 1 ? 0xe : (z0 % 5 == 2 ? 0x16 : (z0 % 5 == 3 ? 0x6a : 0x6e)))));

		    z0++;
		    if (z != 0) {
			i = true;
			break;
		    }
		    z1 = z;
		}
	    }
	}
    }
}
