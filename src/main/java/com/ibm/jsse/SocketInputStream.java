package com.ibm.jsse;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

/** Input stream for an SSL socket */
@SuppressWarnings("resource")
final class SocketInputStream extends FileInputStream {

	InputStream stream; 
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


	/** Creates an InputStream for the specified connection */
	SocketInputStream(SSLSocketImpl connection) throws IOException {
		// Creates a FileInputStream using the file descriptor of the socket
		super(((FileInputStream)connection.socket.getInputStream()).getFD());
		this.connection = connection;
	}

	
	private void initStream() throws IOException {
		connection.ensureConnected();
		stream = connection.connection.getInputStream();
	}
	
	
	/** Reads the next byte of data */
	public int read() throws IOException {
		int result = 0;
		if (stream == null) initStream(); 
		result = read(singleByte,0,1);
		if (result <= 0) return -1;
		return singleByte[0] & 0xff;
	}


	/** Reads up to byte.length bytes into the buffer */
	public int read(byte[] buffer) throws IOException {
		if ( stream == null) initStream();
		return stream.read(buffer,0,buffer.length);
	}


	/** Reads up to len bytes into the buffer beginning at off bytes */
	public int read(byte[] buffer, int off, int len) throws IOException {
		if (stream == null) initStream();
		int result;
		do {
			result = stream.read(buffer, off, len);
			if (debug) {
				if (result != -1) {
					System.out.println(decode("") + result);
					HexDumpEncoder hdEnc = new HexDumpEncoder();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					hdEnc.encodeBuffer(new ByteArrayInputStream(buffer,off,result),baos);
					System.out.println(baos.toString(decode("")));
				} else System.out.println(decode(""));
			}
			if (len == 0 && result == 0) return 0;
			if (result == 0 && debug) 
				System.out.println(decode(""));
		} while (result == 0);
		return result;
	}


	/** Returns the number of bytes available for reading */
	public int available() throws IOException {
		if (stream == null) initStream();
		return stream.available();
	}


	/** Frees any resources held by the stream */
	public void close() throws IOException { 
		connection.close(); 
	}


	/** Skips bytes from the stream by reading them sequentially */
	public long skip(long toSkip) throws IOException {
		long curSkipped = 0; 
		while (curSkipped < toSkip && read() >= 0) { curSkipped++; }
		return curSkipped;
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
				enc_value[i] ^= 98;
				break;

			case 3: // '\003'
				enc_value[i] ^= 33;
				break;

			case 2: // '\002'
				enc_value[i] ^= 107;
				break;

			case 1: // '\001'
				enc_value[i] ^= 17;
				break;

			case 0: // '\0'
				enc_value[i] ^= 82;
			}

		v = new String(enc_value);
		return v;
	}

}
