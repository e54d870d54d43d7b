package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/** Output stream for an SSL socket whose plain socket has no file stream */
final class NonFileSocketOutputStream extends OutputStream {

	/**
	 * Null until the first write or flush; it then holds the output stream of
	 * connection.connection.
	 */
	OutputStream stream;
	SSLSocketImpl connection;

	/** Creates an OutputStream for the specified connection */
	NonFileSocketOutputStream(SSLSocketImpl connection) {
		this.connection = connection;
	}


	/**
	 * Connecting is put off until first use, so this stream can be made before the socket is
	 * connected.
	 */
	private void initStream() throws IOException {
		connection.ensureConnected();
		stream = connection.connection.getOutputStream();
	}


	/** Writes a byte to the stream */
	public void write(int aByte) throws IOException {
		if (stream == null) initStream();
		stream.write(aByte);
	}


	/** Writes len bytes from the buffer starting at off bytes */
	public void write(byte[] buffer, int off, int len) throws IOException {
		if (stream == null) initStream();
		stream.write(buffer, off, len);
	}


	/** Flushes the output stream of the underlying connection */
	public void flush() throws IOException {
		// Flushing before any write still connects first.
		if (stream == null) initStream();
		stream.flush();
	}


	/** Closes the socket */
	public void close() throws IOException {
		// Closes the whole socket, not just output, without opening the stream.
		connection.close();
	}
}
