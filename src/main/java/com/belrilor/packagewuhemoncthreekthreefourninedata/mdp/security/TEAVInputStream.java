package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data written by TEAV.encode with the same key: each whole 8-byte block is deciphered,
 * a shorter tail at the end of the stream is passed on as it is.
 */
public class TEAVInputStream extends InputStream
{
  private final InputStream in;
  private final TEAV teav;
  private final byte[] block = new byte[8];
  private int position;
  private int length;

  public TEAVInputStream(InputStream in, byte[] key)
  {
    this.in = in;
    this.teav = new TEAV(key);
  }

  /** Reads the next block; false at the end of the stream. */
  private boolean fill() throws IOException
  {
    position = 0;
    length = 0;
    while (length < 8)
    {
      int n = in.read(block, length, 8 - length);
      if (n < 0)
      {
        break;
      }
      length += n;
    }
    if (length == 8)
    {
      teav.decodeBlock(block, 0);
    }
    return length > 0;
  }

  public int read() throws IOException
  {
    if (position >= length && !fill())
    {
      return -1;
    }
    return block[position++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
    {
      return 0;
    }
    if (position >= length && !fill())
    {
      return -1;
    }
    int n = Math.min(len, length - position);
    System.arraycopy(block, position, b, off, n);
    position += n;
    return n;
  }

  public void close() throws IOException
  {
    in.close();
  }
}
