package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/** Input stream for an SSL socket whose plain socket has no file stream */
final class NonFileSocketInputStream extends InputStream {

	/**
	 * Null until the first read or available call; it then holds the input stream of
	 * connection.connection.
	 */
	InputStream stream;
	SSLSocketImpl connection;

	/** Creates an InputStream for the specified connection */
	NonFileSocketInputStream(SSLSocketImpl connection) {
		this.connection = connection;
	}


	/**
	 * Connecting is put off until first use, so this stream can be made before the socket is
	 * connected.
	 */
	private void initStream() throws IOException {
		connection.ensureConnected();
		stream = connection.connection.getInputStream();
	}


	/** Reads the next byte of data */
	public int read() throws IOException {
		if (stream == null) initStream();
		return stream.read();
	}


	/** Reads up to len bytes into the buffer beginning at off bytes */
	public int read(byte[] buffer, int off, int len) throws IOException {
		if (stream == null) initStream();
		return stream.read(buffer, off, len);
	}


	/** Returns the number of bytes available for reading */
	public int available() throws IOException {
		if (stream == null) initStream();
		return stream.available();
	}


	/** Closes the socket */
	public void close() throws IOException {
		// Closes the whole socket, not just input, without opening the stream.
		connection.close();
	}
}
