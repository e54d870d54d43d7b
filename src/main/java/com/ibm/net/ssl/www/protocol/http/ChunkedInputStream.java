package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HeaderTable;
import java.io.IOException;
import java.io.InputStream;

/**
 * ChunkedInputStream implements a stream filter for reading Chunked Transfer
 * Coding.
 */
public class ChunkedInputStream extends InputStream implements BufferableStream {
  /**
   * The underlying stream where chunked data are read from.
   */
  private InputStream source;

  /**
   * The connection that is released or closed once the stream is finished.
   */
  private HttpClientConnection connection;

  /**
   * Receives the trailers that follow the last chunk.
   */
  private HeaderTable trailers;

  /**
   * The size of the current chunk.
   */
  private int chunkSize;

  /**
   * The number of bytes in the chunk that has already been read.
   */
  private int chunkRead;

  /**
   * Chunk data already taken from the raw buffer, kept until the caller
   * asks for them.
   */
  private byte data[] = new byte[4096];
  private int dataStart;
  private int dataEnd;

  /**
   * Raw bytes received from the source that are not parsed yet.
   */
  private byte raw[] = new byte[32];
  private int rawStart; // start of raw buffer
  private int rawEnd; // end of raw buffer

  private boolean failed;
  private boolean closed;

  /**
   * <code>STATE_SIZE</code> indicates that the stream is currently looking for
   * chunk size.
   */
  final static int STATE_SIZE = 1;

  /**
   * <code>STATE_DATA</code> indicates that the stream is currently looking for
   * chunk data.
   */
  final static int STATE_DATA = 2;

  /**
   * <code>STATE_CRLF</code> indicates that the stream is currently waiting for
   * the CRLF after chunk data.
   */
  final static int STATE_CRLF = 3;

  /**
   * <code>STATE_TRAILER</code> indicates that the stream is currently looking for
   * trailers.
   */
  final static int STATE_TRAILER = 4;

  /**
   * <code>STATE_END</code> indicates that the stream has read in all data
   * and trailers.
   */
  final static int STATE_END = 5;

  /**
   * The current state the stream is in.
   */
  private int state;

  private void checkNotClosed() throws IOException {
    if (closed) throw new IOException(decode(""));
  }

  private void ensureCapacity(int neededRoom) {
    if (rawEnd + neededRoom > raw.length) {
      int waiting = rawEnd - rawStart;
      if (waiting + neededRoom > raw.length) {
        byte newRaw[] = new byte[waiting + neededRoom];
        if (waiting > 0) System.arraycopy(raw, rawStart, newRaw, 0, waiting);
        raw = newRaw;
      } else if (waiting > 0) {
        System.arraycopy(raw, rawStart, raw, 0, waiting);
      }
      rawEnd = waiting;
      rawStart = 0;
    }
  }

  private void finish() throws IOException {
    if (source == null) return;
    if (!failed && state == STATE_END) {
      connection.release();
    } else if (!bufferRemaining()) {
      connection.closeConnection();
    }
    source = null;
  }

  private int readChunkBytes(byte[] b, int off, int len) throws IOException {
    int left = chunkSize - chunkRead;
    if (left < len) len = left;
    if (len > 0) {
      int bytesRead;
      try {
        bytesRead = source.read(b, off, len);
      } catch (IOException ioe) {
        failed = true;
        throw ioe;
      }
      if (bytesRead > 0) {
        chunkRead += bytesRead;
        if (chunkRead >= chunkSize) state = STATE_CRLF;
        return bytesRead;
      }
    } else {
      return 0;
    }
    failed=true;
    throw new IOException(decode(""));
  }

  private void parseBuffer() throws IOException {
    while (true) {
      switch (state) {
        case STATE_END:
          return;
        case STATE_DATA: {
          if (rawStart >= rawEnd) return; // not enough

          // evaluate maximum allowed data to be read from this chunk.
          int maxDataToCopy = Math.min(chunkSize - chunkRead, rawEnd - rawStart);

          // make room for the bytes to copy
          if (data.length < dataEnd + maxDataToCopy) {
            int bytes = dataEnd - dataStart;
            if (data.length < bytes + maxDataToCopy) {
              byte[] tmp = new byte[bytes + maxDataToCopy];
              System.arraycopy(data, dataStart, tmp, 0, bytes);
              data = tmp;
            } else {
              System.arraycopy(data, dataStart, data, 0, bytes);
            }
            dataStart = 0;
            dataEnd = bytes;
          }
          System.arraycopy(raw, rawStart, data, dataEnd, maxDataToCopy);
          rawStart += maxDataToCopy;
          dataEnd += maxDataToCopy;
          chunkRead += maxDataToCopy;
          if (chunkSize - chunkRead <= 0) {
            // the current chunk has been read completely.
            state = STATE_CRLF;
          } else {
            return;// need more data
          }
          break;
        }
        case STATE_CRLF: {
          int i = rawStart;
          int max = rawEnd; // save some function call
          if (i + 1 >= max) {
            return;
          } else {
            if (!(raw[i] == '\r')) { // expecting '\r'
              failed = true;
              throw new IOException(decode(""));
            }
            if (!(raw[i + 1] == '\n')) { // expecting '\n'
              failed = true;
              throw new IOException(decode(""));
            }
            rawStart = i + 2;
            state = STATE_SIZE;
          }
          break;
        }
        case STATE_SIZE: {
          int i = rawStart;
          int max = rawEnd; // save some function call
          while (i < max && raw[i] != '\n') {
            i++;
          }
          if (i < max) {
            String line = new String(raw, rawStart, i - rawStart + 1, decode(""));
            // the line may contain a ; to indicate a chunk extension,
            // only the leading hex digits are used
            int len = 0;
            while (len < line.length()) {
              int v = Character.digit(line.charAt(len), 16);
              if (v == -1) break;
              len++;
            }
            try {
              chunkSize = Integer.parseInt(line.substring(0, len), 16);
            } catch (NumberFormatException e) {
              failed = true;
              throw new IOException(decode(""));
            }
            rawStart = i + 1;
            chunkRead = 0;
            if (chunkSize > 0) {
              state = STATE_DATA;
            } else {
              state = STATE_TRAILER;
            }
          } else {
            return; // need more data
          }
          break;
        }

        case STATE_TRAILER: {
          //  parse the potential trailers
          int pos = rawStart;
          while (pos < rawEnd && raw[pos] != '\n') // any line must be ended with a CRLF
          {
            pos++;
          }

          if (pos >= rawEnd) return;

          if (pos == rawStart) {
            failed = true;
            throw new IOException(decode(""));
          }

          if (!(raw[pos - 1] == '\r')) {
            failed = true;
            throw new IOException(decode(""));
          }

          if (pos == rawStart + 1) {
            state = STATE_END;
            finish();
            return;
          }

          String line = new String(raw, rawStart, pos - rawStart, decode(""));

          int idx = line.indexOf(':');
          if (idx == -1) {
            throw new IOException(decode(""));
          }

          String name = line.substring(0, idx).trim();
          String value = line.substring(idx + 1, line.length()).trim();

          trailers.add(name, value);
          rawStart = pos + 1;

          // proceed to the next trailer
        }
      }
    }
  }

  // Reads only what is available without blocking and parses it
  private int fillAvailable() throws IOException {
    // check if any more bytes are available to read
    int avail = source.available();
    if (avail > 0) {
      ensureCapacity(avail);

      int bytesRead = 0;
      try {
        bytesRead = source.read(raw, rawEnd, avail);
      } catch (IOException ioe) {
        failed = true;
        throw ioe;
      }
      if (bytesRead < 0) { // return EOF on failed reads.
        failed = true;
        return -1;
      }

      rawEnd += bytesRead;

      parseBuffer();
    }

    return dataEnd - dataStart;
  }

  // Reads and parses until chunk data are buffered or the stream has ended
  private int fillBlocking() throws IOException {
    while (true) {
      if (state == STATE_END) return -1;
      ensureCapacity(32);

      int bytesRead = 0;
      try {
        bytesRead = source.read(raw, rawEnd, raw.length - rawEnd);
      } catch (IOException ioe) {
        failed = true;
        throw ioe;
      }
      if (bytesRead < 0) {
        failed = true;
        throw new IOException(decode(""));
      }

      rawEnd += bytesRead;

      parseBuffer();

      if (dataEnd > 0) return dataEnd - dataStart;
    }
  }

  private int fill(boolean block) throws IOException {
    if (state == STATE_END) return dataStart < dataEnd ? dataEnd - dataStart : -1;

    if (dataStart >= dataEnd) // no data in buffer now
      dataStart = dataEnd = 0;

    return block ? fillBlocking() : fillAvailable();
  }

  /**
   * Uses HttpClientConnection to indicate whether a chunked stream has been
   * fully read when close is being called.
   */
  public ChunkedInputStream(InputStream is, HttpClientConnection connection,
                            HeaderTable table) throws IOException
  {
    this.source=is;
    this.trailers=table;
    this.connection=connection;

    state=STATE_SIZE;
  }

  //  @see java.io.InputStream#read()
  public synchronized int read() throws IOException
  {
    checkNotClosed();

    if(dataStart>=dataEnd)
    {
      if(fill(true)<=0)
        return -1;
    }
    return (int)data[dataStart++]&0xff;
  }

  //  @see java.io.InputStream#read(byte[], int, int)
  public synchronized int read(byte b[], int off, int len) throws IOException
  {
    checkNotClosed();

    if(off<0||off>b.length||len<0||off+len>b.length||off+len<0)
      throw new IndexOutOfBoundsException();

    if(len==0)
      return 0;

    int avail=dataEnd-dataStart;
    if(avail<=0)
    {
      if(state==STATE_DATA)
      {
        return readChunkBytes(b,off,len);
      }
      avail=fill(true);
      if(avail<0)
        return -1;
    }

    if(avail<len)
      len=avail;

    System.arraycopy(data,dataStart,b,off,len);
    dataStart+=len;

    return len;
  }

  //  @see java.io.InputStream#available()
  public synchronized int available() throws IOException
  {
    checkNotClosed();

    int ret=fill(false);
    if(ret<0)
      return 0;
    else
      return ret;
  }

  //  @see java.io.InputStream#close()
  public synchronized void close() throws IOException
  {
    if(closed)
      return;

    finish();
    closed=true;
  }

  // Returns true if the whole chunked stream could be read without failure
  public synchronized boolean bufferRemaining()
  {
    if(source==null||failed)
      return false;

    try
    {
      fill(false);
    }
    catch(Exception e)
    {
      return false;
    }

    if(failed)
      return false;
    else
      return state==STATE_END;
  }

  /**
   * XOR string deobfuscation for strings
   */
  private static String decode(String pX) {
    char [] chars = pX.toCharArray();
    int i = 0;
    do {
      switch(i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x58);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x7A);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x14);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x66);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x2C);
          break;
      }
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
