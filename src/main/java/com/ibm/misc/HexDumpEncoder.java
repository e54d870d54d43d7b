package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hex dump for debug output: lines of sixteen bytes, each line the
 * offset, the bytes in hex and the bytes as printable characters.
 * <pre>
 * 0000: 48 65 6C 6C 6F 0A                                 Hello.
 * </pre>
 */
public class HexDumpEncoder {

	/**
	 * Dumps all bytes of the input.
	 */
	public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
		byte[] line = new byte[16];
		int offset = 0;
		int n;

		while ((n = readLine(in, line)) > 0) {
			StringBuffer sb = new StringBuffer();

			// Four hex digits, widening after 0xFFFF.
			sb.append(String.format("%04X: ", offset));
			for (int i = 0; i < line.length; i++) {
				// Missing bytes are padded with blanks so the character column lines up. An extra
				// gap follows the eighth byte.
				sb.append(i < n ? String.format("%02X", line[i] & 0xff) : "  ").append(i == 7 ? "   " : " ");
			}
			sb.append(' ');
			for (int i = 0; i < n; i++) {
				// Only 0x20 to 0x7E is shown as is. Bytes above 0x7F are negative, so they fail
				// the test and print as '.'.
				sb.append((line[i] >= ' ' && line[i] <= '~') ? (char) line[i] : '.');
			}
			sb.append(System.lineSeparator());

			// ISO-8859-1 writes each char as one byte.
			out.write(sb.toString().getBytes("ISO-8859-1"));
			offset += n;
		}
	}

	/** Reads up to a full line, less only at the end of the input */
	private static int readLine(InputStream in, byte[] line) throws IOException {
		int n = 0;
		int r;

		// read may return fewer bytes than asked, so it loops until the line is full or read
		// returns -1 or 0.
		while (n < line.length && (r = in.read(line, n, line.length - n)) > 0) {
			n += r;
		}
		return n;
	}
}
