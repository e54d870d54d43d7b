package com.ibm.net.ssl.www.protocol.https;

import java.net.URL;

/**
 * Application hook that supplies authentication credentials on demand.
 * <p>
 * A provider is installed with
 * {@link com.ibm.net.ssl.www.protocol.http.SecureHttpURLConnection#setCredentialProvider}.
 * It is asked when a server or proxy challenge cannot be answered from the
 * authentication cache or the {@link java.net.Authenticator}.
 */
public interface CredentialProvider {

    /**
     * Tells whether this provider can answer challenges of the given scheme.
     *
     * @param scheme the authentication scheme named by the challenge
     * @return true if {@link #credentialFor} may be asked for this scheme
     */
    boolean supports(String scheme);

    /**
     * Returns the credential for a protection space.
     *
     * @param url the resource, or for a proxy the proxy's own address
     * @param scheme the authentication scheme named by the challenge
     * @param realm the realm of the challenge, or an empty string
     * @return the complete value of the authorization header, scheme name
     *         included, or null if no credential is available
     */
    String credentialFor(URL url, String scheme, String realm);
}
