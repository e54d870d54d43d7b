package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/*
 * Abstract base class for HTTP URL Connections.
 */
abstract class HttpsUrlConnectionBase extends URLConnection {
    /**
     * Cached content type of this connection
     */
    private String contentType;

    private int contentLength = -1;

    /**
     * Header table of this connection
     */
    protected HeaderTable headers;

    public HttpsUrlConnectionBase(URL url)
    {
	super(url);
	headers = new HeaderTable();
    }

    public HeaderTable getHeaders()
    {
	return headers;
    }

    public void setHeaders(HeaderTable headers)
    {
	this.headers = headers;
    }

    /**
     * Set a generic MIME header.  Not allowed once connected.
     *
     * @param key the header name
     * @param value the header value
     */
    public void setRequestProperty(String key, String value)
	{
	    if (connected)
		throw new IllegalAccessError (decodeLiteral(""));

	    if (key == null)
	       throw new NullPointerException(decodeLiteral(""));

	    headers.setHeader(key, value);
    }

    /**
     * Returns the value of a specified MIME header, or null if the
     * response cannot be read.
     *
     * @param key the field name
     */
    public String getHeaderField(String key)
	{
	    try {
		getInputStream();
	    } catch (Exception e) {
		return null;
	    }
	    return headers == null ? null : headers.findValue(key);
    }

    /**
     * Returns the symbolic name of the specified header field index,
     * or null if the response cannot be read.  Together with
     * "getHeaderField(int n)" you can iterate over the MIME headers
     * conveyed with the results.
     *
     * @param n zero based index over the headers
     */
    public String getHeaderFieldKey(int n)
	{
	    try {
		getInputStream();
	    } catch (Exception e) {
		return null;
	    }
	    return headers == null ? null : headers.getKey(n);
    }

   /**
     * Returns the value of the <code>nth</code> MIME header, starting with
     * zero, or null if the response cannot be read.
     *
     * @param n the index of the header field (zero based)
     */
    public String getHeaderField(int n)
	{
	    try {
		getInputStream();
	    } catch (Exception e) {
		return null;
	    }
	    return headers == null ? null : headers.getValue(n);
    }

    /**
     * Returns the content type of this connection.  If the headers do not
     * carry one, it is guessed from the stream or the file name, with a
     * fallback default.
     */
    public String getContentType()
	{	
	    if (contentType == null)
		contentType = getHeaderField(decodeLiteral(""));
	    
	    if (contentType == null) {
		String ct = null;
		
		try {
		    ct = guessContentTypeFromStream(
							    getInputStream());
		} catch (IOException e) {
		}
		String encoding = headers.findValue(decodeLiteral(""));
		if (ct == null) {
		    if ((ct = headers.findValue(decodeLiteral(""))) == null) {
			if (url.getFile().endsWith(""))
			    ct = decodeLiteral("");

			else 
			    ct = guessContentTypeFromName(url.getFile());
		    }
		}

		// fall back to the default type when nothing was found or
		// the encoding is not one of the accepted ones
		if (ct == null || 
		    (encoding != null &&
		      !(encoding.equalsIgnoreCase(decodeLiteral("")) ||
			encoding.equalsIgnoreCase(decodeLiteral("")) ||
			encoding.equalsIgnoreCase(decodeLiteral(""))))
		    )
		    ct = decodeLiteral("");

		contentType = ct;
	    }
	    return contentType;
    }

    /**
     * This is an internal method
     *
     * @param contentType the {Type}/{SubType} string
     */
    public void setContentType(String contentType)
	{
	    this.contentType = contentType;
    }

    /**
     * Returns the content length taken from the headers.
     * @return the content length or -1 if not known.
     */
    public int getContentLength()
	    {
	    try {
		getInputStream();
	    } catch (Exception e) {
		return -1;
	    }

	    int	length = contentLength;

	    if (length < 0) {
		try {
		    String contentLen = headers.findValue(decodeLiteral(""));
		    if (contentLen != null) {
			length = Integer.parseInt (contentLen);
			contentLength = length;
		    }
		} catch (Exception e) {
		}
	    }
	    return length;
	}

	protected void setContentLength(int length) {
	    contentLength = length;
	}

    /**
     * Returns true if the URL has no query part
     */
    public boolean hasNoQuery ()
	{
	    return url.getFile().indexOf('?') < 0;
    }

    /**
     * Internal method ...
     */
    public void releaseUrl ()
	{
	    url = null;
	}

   /************************************************************************
  *
  * Literal string decoder
  *
  ************************************************************************/
   private static String decodeLiteral(String enc)
  {
      char [] toBeDec  = enc.toCharArray();
      int inx = 0;
      // the first character is always processed, so empty input fails
      do
      {
          int key = inx % 5 == 0 ? 78 : inx % 5 == 1 ? 111 : inx % 5 == 2 ? 39 : inx % 5 == 3 ? 99 : 120;
          toBeDec[inx] = (char)(toBeDec[inx] ^ key);
          inx++;
      } while (inx < toBeDec.length);
      return new String(toBeDec);
  }
}
