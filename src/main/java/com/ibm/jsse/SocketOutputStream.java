package com.ibm.jsse;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;

/*******************************************************************************
 **
 ** Output Stream class for an SSL socket
 **
 ** Writes go to the output stream of the underlying connection,
 ** which is obtained on first use.
 ** 
 *******************************************************************************
 */
@SuppressWarnings("resource")
final class SocketOutputStream extends FileOutputStream {

	OutputStream stream;
	SSLSocketImpl connection;
	private static boolean debug = false;
	private final byte[] singleByte = new byte[1];

	/** Check to establish debug state */
	static {
		@SuppressWarnings("unchecked")
		String debugProp = (String)AccessController.doPrivileged(new PropertyReader());
		if (debugProp != null) {
			debug = debugProp.equalsIgnoreCase(decode(""));
		}
	}


	/** Creates an OutputStream for the specified connection */
	SocketOutputStream(SSLSocketImpl connection) throws IOException {
		//Creates a FileOutputStream using the file descriptor of the socket
		super(((FileOutputStream)connection.socket.getOutputStream()).getFD());
		this.connection = connection;
	}


	private void initStream() throws IOException {
		connection.ensureConnected();
		stream = connection.connection.getOutputStream();
	}

	/** Writes a byte to the stream */
	public void write(int aByte) throws IOException {
		if (stream == null) initStream(); 
		singleByte[0] = (byte)aByte;
		stream.write(singleByte,0,1);
	}


	/** Writes the complete array of bytes */
	public void write(byte[] buffer) throws IOException {
		if (stream == null) initStream();
		stream.write(buffer,0,buffer.length);
	}


	/** Writes len bytes from the buffer starting at off bytes */
	public void write(byte[] buffer, int off, int len) throws IOException {
		if (stream == null) initStream();
		if (debug) {
			System.out.println(decode("") + len);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			HexDumpEncoder hdEnc = new HexDumpEncoder();
			hdEnc.encodeBuffer(new ByteArrayInputStream(buffer,off,len),baos);
			System.out.println(baos.toString(decode("")));
		}
		stream.write(buffer,off,len);
	}


	/**
	 * Flushes the output stream of the underlying connection.
	 */
	public void flush() throws IOException {
		if (stream == null) initStream();
		stream.flush(); 
	}


	/** Frees any resources held by the stream */
	public void close() throws IOException {
		connection.close(); 
	}

	/** Intentionally does nothing; resources are freed by close() */
	protected void finalize() {
	}

	private static String decode(String s) {
		String v = "";
		char enc_value[] = s.toCharArray();
		boolean first = true;
		for (int i = 0; first || i < enc_value.length; i++, first = false)
			switch (i % 5) {
			case 4: // '\004'
				enc_value[i] ^= 77;
				break;

			case 3: // '\003'
				enc_value[i] ^= 21;
				break;

			case 2: // '\002'
				enc_value[i] ^= 106;
				break;

			case 1: // '\001'
				enc_value[i] ^= 102;
				break;

			case 0: // '\0'
				enc_value[i] ^= 125;
			}

		v = new String(enc_value);
		return v;
	}


}
